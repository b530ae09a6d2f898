/*
 * Args for a failed request, adding the exception and a stopped flag to the shared request fields;
 * they stay null and false until set.
 */
package fm.icelink;

class ICESendRequestFailureArgs extends ICESendRequestArgsBase {
    private Exception _exception;

    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }

    private boolean _stopped;

    public boolean getStopped() {
        return _stopped;
    }

    public void setStopped(boolean value) {
        _stopped = value;
    }
}
