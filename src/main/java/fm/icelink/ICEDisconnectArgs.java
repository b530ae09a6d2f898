/*
 * Requests a disconnect, with a reason fixed at construction and an optional callback run when the
 * disconnect is finished.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEDisconnectArgs extends Dynamic {
    private String _reason;

    public String getReason() {
        return _reason;
    }

    public ICEDisconnectArgs(String reason) {
        _reason = reason;
    }

    private SingleAction<ICEDisconnectCompleteArgs> _onComplete;

    public SingleAction<ICEDisconnectCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<ICEDisconnectCompleteArgs> value) {
        _onComplete = value;
    }
}
