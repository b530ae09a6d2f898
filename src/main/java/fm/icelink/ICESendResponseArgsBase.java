/*
 * Holds what ICESendResponseArgs and its success, failure and complete args share; unlike
 * ICESendRequestArgsBase, it keeps no attempt count or message broker.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * The fields every ICESendResponse*Args shares.
 */
abstract class ICESendResponseArgsBase extends Dynamic {
    private STUNMessage _response;

    public STUNMessage getResponse() {
        return _response;
    }

    public void setResponse(STUNMessage value) {
        _response = value;
    }

    private TransportAddress _address;

    public TransportAddress getAddress() {
        return _address;
    }

    public void setAddress(TransportAddress value) {
        _address = value;
    }

    /**
     * TURN relay address; null unless set.
     */
    private TransportAddress _turnRelay;

    public TransportAddress getTurnRelay() {
        return _turnRelay;
    }

    public void setTurnRelay(TransportAddress value) {
        _turnRelay = value;
    }
}
