/*
 * Holds an rtpmap attribute's payload type, encoding name, clock rate and optional encoding
 * parameters. getValue rebuilds them in the same slash-separated form that SDPAttribute.parse
 * splits.
 */
package fm.icelink;

/**
 * "rtpmap:payload-type encoding-name/clock-rate[/encoding-parameters]".
 */
class SDPRtpMapAttribute extends SDPAttribute {
    private int _payloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters) {
        super("rtpmap");
        _payloadType = payloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    protected String getValue() {
        String value = _payloadType + " " + _encodingName + "/" + _clockRate;
        // Parameters are appended only when present: 0, PCMU, 8000 and null give "0 PCMU/8000",
        // while parameters "2" would give "0 PCMU/8000/2".
        return (_encodingParameters == null) ? value : value + "/" + _encodingParameters;
    }

    public int getPayloadType() {
        return _payloadType;
    }

    public String getEncodingName() {
        return _encodingName;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public String getEncodingParameters() {
        return _encodingParameters;
    }
}
