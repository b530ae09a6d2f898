/*
 * A flag attribute whose null value makes toString print just "sendrecv".
 */
package fm.icelink;

/**
 * "sendrecv".
 */
class SDPSendReceiveAttribute extends SDPAttribute {
    public SDPSendReceiveAttribute() {
        super("sendrecv");
    }

    protected String getValue() {
        return null;
    }
}
