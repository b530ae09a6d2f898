/*
 * Bundles the offer or answer to accept with optional success, failure and complete callbacks. The
 * offer/answer is fixed at construction, while the callbacks can be set at any time and stay null
 * if left unset; Example sets none of them.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEAcceptArgs extends Dynamic {
    private OfferAnswer _offerAnswer;

    public OfferAnswer getOfferAnswer() {
        return _offerAnswer;
    }

    public ICEAcceptArgs(OfferAnswer offerAnswer) {
        _offerAnswer = offerAnswer;
    }

    private SingleAction<ICEAcceptSuccessArgs> _onSuccess;

    public SingleAction<ICEAcceptSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<ICEAcceptSuccessArgs> value) {
        _onSuccess = value;
    }

    private SingleAction<ICEAcceptFailureArgs> _onFailure;

    public SingleAction<ICEAcceptFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<ICEAcceptFailureArgs> value) {
        _onFailure = value;
    }

    private SingleAction<ICEAcceptCompleteArgs> _onComplete;

    public SingleAction<ICEAcceptCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<ICEAcceptCompleteArgs> value) {
        _onComplete = value;
    }
}
