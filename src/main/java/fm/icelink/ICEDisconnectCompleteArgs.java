/*
 * Reports a finished disconnect: the reason that was given and an exception, which may be null.
 */
package fm.icelink;

import fm.Dynamic;

class ICEDisconnectCompleteArgs extends Dynamic {
    private String _reason;

    public String getReason() {
        return _reason;
    }

    public void setReason(String value) {
        _reason = value;
    }

    private Exception _exception;

    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }
}
