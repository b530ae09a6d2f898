/*
 * Bundles the callbacks of an asynchronous create: one for success carrying an offer or answer,
 * one for failure carrying the exception, and one for completion. Each callback is stored and
 * returned unchanged and may be null.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICECreateArgs extends Dynamic {
    private SingleAction<ICECreateSuccessArgs> _onSuccess;

    public SingleAction<ICECreateSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<ICECreateSuccessArgs> value) {
        _onSuccess = value;
    }

    private SingleAction<ICECreateFailureArgs> _onFailure;

    public SingleAction<ICECreateFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<ICECreateFailureArgs> value) {
        _onFailure = value;
    }

    private SingleAction<ICECreateCompleteArgs> _onComplete;

    public SingleAction<ICECreateCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<ICECreateCompleteArgs> value) {
        _onComplete = value;
    }
}
