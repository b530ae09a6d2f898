/*
 * Carries one STUN request and its destination into a send, with a cap on attempts and four
 * optional callbacks. The constructor fills the request and address held by
 * ICESendRequestArgsBase, and each callback receives one of the ICESendRequest*Args types, which
 * extend that same base.
 */
package fm.icelink;

import fm.SingleAction;

class ICESendRequestArgs extends ICESendRequestArgsBase {
    public ICESendRequestArgs(STUNMessage request, TransportAddress address) {
        setRequest(request);
        setAddress(address);
    }

    /**
     * Cap on sends of this request; ICEServerReflexiveCandidate.keepAlive sets it to 2, and it
     * stays 0 if never set.
     */
    private int _maxAttempts;

    public int getMaxAttempts() {
        return _maxAttempts;
    }

    public void setMaxAttempts(int value) {
        _maxAttempts = value;
    }

    /**
     * Receives ICESendRequestBeforeSendArgs, whose cancel flag it can set.
     */
    private SingleAction<ICESendRequestBeforeSendArgs> _onBeforeSend;

    public SingleAction<ICESendRequestBeforeSendArgs> getOnBeforeSend() {
        return _onBeforeSend;
    }

    public void setOnBeforeSend(SingleAction<ICESendRequestBeforeSendArgs> value) {
        _onBeforeSend = value;
    }

    private SingleAction<ICESendRequestSuccessArgs> _onSuccess;

    public SingleAction<ICESendRequestSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<ICESendRequestSuccessArgs> value) {
        _onSuccess = value;
    }

    private SingleAction<ICESendRequestFailureArgs> _onFailure;

    public SingleAction<ICESendRequestFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<ICESendRequestFailureArgs> value) {
        _onFailure = value;
    }

    private SingleAction<ICESendRequestCompleteArgs> _onComplete;

    public SingleAction<ICESendRequestCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<ICESendRequestCompleteArgs> value) {
        _onComplete = value;
    }
}
