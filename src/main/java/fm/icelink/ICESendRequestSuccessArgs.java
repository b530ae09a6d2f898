/*
 * Args for a successful request, adding the STUN response, the address it came from and a count of
 * discarded packets to the shared request fields.
 */
package fm.icelink;

class ICESendRequestSuccessArgs extends ICESendRequestArgsBase {
    private STUNMessage _response;

    public STUNMessage getResponse() {
        return _response;
    }

    public void setResponse(STUNMessage value) {
        _response = value;
    }

    private TransportAddress _remoteAddress;

    public TransportAddress getRemoteAddress() {
        return _remoteAddress;
    }

    public void setRemoteAddress(TransportAddress value) {
        _remoteAddress = value;
    }

    /**
     * Counter of discarded packets; 0 until set.
     */
    private int _discardedPacketCount;

    public int getDiscardedPacketCount() {
        return _discardedPacketCount;
    }

    public void setDiscardedPacketCount(int value) {
        _discardedPacketCount = value;
    }
}
