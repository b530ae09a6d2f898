/*
 * ICESendRequestArgs and its before-send, success, failure and complete args all extend this base,
 * so each exposes the same request, destination, TURN relay and attempt getters.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * The fields every ICESendRequest*Args shares.
 */
abstract class ICESendRequestArgsBase extends Dynamic {
    private ICEMessageBroker _messageBroker;

    public void setMessageBroker(ICEMessageBroker value) {
        _messageBroker = value;
    }

    private STUNMessage _request;

    public STUNMessage getRequest() {
        return _request;
    }

    public void setRequest(STUNMessage value) {
        _request = value;
    }

    private TransportAddress _address;

    public TransportAddress getAddress() {
        return _address;
    }

    public void setAddress(TransportAddress value) {
        _address = value;
    }

    /**
     * TURN relay address for the send; null unless set.
     */
    private TransportAddress _turnRelay;

    public TransportAddress getTurnRelay() {
        return _turnRelay;
    }

    public void setTurnRelay(TransportAddress value) {
        _turnRelay = value;
    }

    /**
     * Attempt number of the send; 0 until set.
     */
    private int _attempt;

    public int getAttempt() {
        return _attempt;
    }

    public void setAttempt(int value) {
        _attempt = value;
    }
}
