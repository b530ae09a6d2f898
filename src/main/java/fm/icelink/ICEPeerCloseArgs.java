/*
 * Carries the reason that a peer connection was closed.
 */
package fm.icelink;

class ICEPeerCloseArgs {
    private String _reason;

    public String getReason() {
        return _reason;
    }

    public void setReason(String value) {
        _reason = value;
    }
}
