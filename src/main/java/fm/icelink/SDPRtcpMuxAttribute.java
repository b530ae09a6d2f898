/*
 * A flag attribute: getValue returns null, so toString prints only "rtcp-mux".
 */
package fm.icelink;

/**
 * "rtcp-mux": RTP and RTCP share one port.
 */
class SDPRtcpMuxAttribute extends SDPAttribute {
    public SDPRtcpMuxAttribute() {
        super("rtcp-mux");
    }

    protected String getValue() {
        return null;
    }
}
