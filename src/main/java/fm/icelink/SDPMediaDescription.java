/*
 * Collects one media section the way SDPMessage.parse reads it: the media line at construction,
 * then an optional connection line, then attributes added in order. toString writes them back in
 * the fixed order m, c, a, each line ending in CRLF.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * One media section: the "m=" line, an optional "c=" line and its "a=" lines.
 */
class SDPMediaDescription {
    private SDPRtpAvpMedia _media;
    private SDPConnectionData _connectionData;
    /**
     * Keeps insertion order, which toString preserves.
     */
    private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

    public SDPMediaDescription(SDPRtpAvpMedia media) {
        _media = media;
    }

    public SDPRtpAvpMedia getMedia() {
        return _media;
    }

    public void setConnectionData(SDPConnectionData value) {
        _connectionData = value;
    }

    public void addMediaAttribute(SDPAttribute attribute) {
        _mediaAttributes.add(attribute);
    }

    public SDPAttribute[] getMediaAttributes() {
        // Returns a new array on each call, so changing that array does not change the
        // description.
        return _mediaAttributes.toArray(new SDPAttribute[0]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("m=" + _media + "\r\n");
        // A section whose c= line was never set is written without one.
        if (_connectionData != null) {
            sb.append("c=").append(_connectionData).append("\r\n");
        }
        for (SDPAttribute attribute : _mediaAttributes) {
            sb.append("a=").append(attribute).append("\r\n");
        }
        return sb.toString();
    }
}
