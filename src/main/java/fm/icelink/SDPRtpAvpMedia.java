/*
 * Holds a media line's type, port, transport protocol and payload type list, parsed from the text
 * after "m=" and written back the same way. The two static getters supply the profile strings used
 * when building one.
 */
package fm.icelink;

/**
 * The "m=" line of an RTP stream: "media port protocol payload-types...". Port 0 marks a
 * disabled stream.
 */
class SDPRtpAvpMedia {
    private String _mediaType;
    private int _transportPort;
    private String _transportProtocol;
    /**
     * Stored as given and written out in the same order.
     */
    private int[] _payloadTypes;

    public SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] payloadTypes) {
        _mediaType = mediaType;
        _transportPort = transportPort;
        _transportProtocol = transportProtocol;
        _payloadTypes = payloadTypes;
    }

    public static String getRTPAVPFTransportProtocol() {
        return "RTP/AVPF";
    }

    public static String getRTPSAVPFTransportProtocol() {
        return "RTP/SAVPF";
    }

    /** Parses the text after "m="; a port count ("port/n") is dropped. */
    static SDPRtpAvpMedia parse(String value) {
        String[] p = value.split("\\s+");
        if (p.length < 3) {
            throw new IllegalArgumentException("too few fields");
        }
        // Every field after the third is a payload type, so "audio 9 RTP/SAVPF 111 0" gives [111,
        // 0], and exactly three fields give an empty array.
        int[] payloadTypes = new int[p.length - 3];
        for (int i = 0; i < payloadTypes.length; i++) {
            payloadTypes[i] = Integer.parseInt(p[i + 3]);
        }
        // A port written as "9/2" keeps only the 9, so toString later writes just "9".
        return new SDPRtpAvpMedia(p[0], Integer.parseInt(p[1].split("/")[0]), p[2], payloadTypes);
    }

    public String getMediaType() {
        return _mediaType;
    }

    public int getTransportPort() {
        return _transportPort;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(_mediaType + " " + _transportPort + " " + _transportProtocol);
        for (int payloadType : _payloadTypes) {
            sb.append(' ').append(payloadType);
        }
        return sb.toString();
    }
}
