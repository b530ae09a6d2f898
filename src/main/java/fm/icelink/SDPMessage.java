/*
 * Reads and writes a whole session description. parse walks the lines once and tracks the current
 * media section: attribute lines before the first m= go to the session list, and later ones go to
 * the newest section. Each line type is passed to SDPOrigin, SDPRtpAvpMedia, SDPConnectionData or
 * SDPAttribute. toString writes v=, o=, s= and a fixed t=0 0, then the session attributes and each
 * section, all ending in CRLF.
 */
package fm.icelink;

import fm.StringExtensions;

import java.util.ArrayList;

/**
 * An SDP session description (RFC 4566): origin, session name, session attributes and media
 * sections. toString writes what parse reads.
 */
class SDPMessage {
    private SDPOrigin _origin;
    private String _sessionName;
    private ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
    private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

    public SDPMessage(SDPOrigin origin, String sessionName) {
        _origin = origin;
        _sessionName = sessionName;
    }

    public void addMediaDescription(SDPMediaDescription mediaDescription) {
        _mediaDescriptions.add(mediaDescription);
    }

    public SDPMediaDescription[] getMediaDescriptions() {
        return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    public SDPAttribute[] getSessionAttributes() {
        return _sessionAttributes.toArray(new SDPAttribute[0]);
    }

    @Override
    public String toString() {
        // The t= line is always "0 0" because parse keeps none, and the leading v=0 matches what
        // parse requires first.
        StringBuilder sb = new StringBuilder("v=0\r\no=" + _origin + "\r\ns=" + _sessionName + "\r\nt=0 0\r\n");
        for (SDPAttribute attribute : _sessionAttributes) {
            sb.append("a=").append(attribute).append("\r\n");
        }
        for (SDPMediaDescription mediaDescription : _mediaDescriptions) {
            sb.append(mediaDescription);
        }
        return sb.toString();
    }

    /**
     * Reads CRLF or LF separated lines. Line types other than v, o, s, m, c (media level) and a
     * are skipped.
     */
    public static SDPMessage parse(String text) throws Exception {
        SDPMessage message = null;
        SDPMediaDescription mediaDescription = null;
        // Splitting on LF and then trimming each line removes the CR of CRLF input, so both line
        // endings read the same.
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            // The first non-blank line must be exactly v=0, so anything else, such as "v=1", fails
            // before any other parsing.
            if (message == null) {
                if (!line.equals("v=0")) {
                    throw new Exception(StringExtensions.format("SDP message must begin with v=0, not: {0}", line));
                }
                // The origin starts null and the session name empty. A missing s= line therefore
                // leaves "", and a missing o= line is caught after the loop.
                message = new SDPMessage(null, "");
                continue;
            }
            // Every later line needs a letter and an '=' as its first two characters, so "x" and
            // "ab=c" are both rejected.
            if (line.length() < 2 || line.charAt(1) != '=') {
                throw new Exception(StringExtensions.format("Malformed SDP line: {0}", line));
            }
            String value = line.substring(2);
            try {
                switch (line.charAt(0)) {
                    case 'o':
                        // A second o= line replaces the first.
                        message._origin = SDPOrigin.parse(value);
                        break;
                    case 's':
                        message._sessionName = value;
                        break;
                    case 'm':
                        // Each m= line starts a new section, and later c= and a= lines attach to
                        // it until the next m=.
                        mediaDescription = new SDPMediaDescription(SDPRtpAvpMedia.parse(value));
                        message.addMediaDescription(mediaDescription);
                        break;
                    case 'c':
                        // A session-level c= line is skipped without being parsed, so toString
                        // never writes one back.
                        if (mediaDescription != null) {
                            mediaDescription.setConnectionData(SDPConnectionData.parse(value));
                        }
                        break;
                    case 'a':
                        if (mediaDescription == null) {
                            message._sessionAttributes.add(SDPAttribute.parse(value));
                        } else {
                            mediaDescription.addMediaAttribute(SDPAttribute.parse(value));
                        }
                        break;
                }
            } catch (RuntimeException ex) {
                throw new Exception(StringExtensions.format("Malformed SDP line: {0}", line), ex);
            }
        }
        // Blank text leaves message null, and a message without o= would print "o=null", so both
        // cases are rejected.
        if (message == null || message._origin == null) {
            throw new Exception("SDP message has no v= or o= line.");
        }
        return message;
    }
}
