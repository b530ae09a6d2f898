/*
 * Carries one STUN response and its destination into a send, with optional success, failure and
 * complete callbacks. The constructor stores both through ICESendResponseArgsBase; unlike the
 * request side, there is no attempt cap or before-send hook.
 */
package fm.icelink;

import fm.SingleAction;

class ICESendResponseArgs extends ICESendResponseArgsBase {
    public ICESendResponseArgs(STUNMessage response, TransportAddress address) {
        setResponse(response);
        setAddress(address);
    }

    /**
     * Receives ICESendResponseSuccessArgs, which carries only the shared response fields.
     */
    private SingleAction<ICESendResponseSuccessArgs> _onSuccess;

    public SingleAction<ICESendResponseSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<ICESendResponseSuccessArgs> value) {
        _onSuccess = value;
    }

    private SingleAction<ICESendResponseFailureArgs> _onFailure;

    public SingleAction<ICESendResponseFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<ICESendResponseFailureArgs> value) {
        _onFailure = value;
    }

    private SingleAction<ICESendResponseCompleteArgs> _onComplete;

    public SingleAction<ICESendResponseCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<ICESendResponseCompleteArgs> value) {
        _onComplete = value;
    }
}
