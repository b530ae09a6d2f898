/*
 * Holds the SDP text only; nothing here parses or checks it.
 */
package fm.icelink;

/**
 * An SDP offer or answer as text.
 */
class OfferAnswer {
    private String _sdpMessage;

    public String getSdpMessage() {
        return _sdpMessage;
    }

    public void setSdpMessage(String value) {
        _sdpMessage = value;
    }
}
