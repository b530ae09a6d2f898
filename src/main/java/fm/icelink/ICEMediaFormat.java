/*
 * Once built, the object does not change: the payload type, encoding name, clock rate and optional
 * encoding parameters are set only by the constructor.
 */
package fm.icelink;

/**
 * An RTP payload format as carried in an SDP rtpmap attribute.
 */
class ICEMediaFormat {
    private int _rtpPayloadType;

    public int getRtpPayloadType() {
        return _rtpPayloadType;
    }

    private String _encodingName;

    public String getEncodingName() {
        return _encodingName;
    }

    private int _clockRate;

    /**
     * The RTP timestamp rate in hertz, as written in an rtpmap line.
     */
    public int getClockRate() {
        return _clockRate;
    }

    private String _encodingParameters;

    /**
     * Null when the format has none (e.g. the channel count of audio formats).
     */
    public String getEncodingParameters() {
        return _encodingParameters;
    }

    public ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters) {
        _rtpPayloadType = rtpPayloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }
}
