/*
 * The failure event for create, which carries the exception that stopped it.
 */
package fm.icelink;

import fm.Dynamic;

class ICECreateFailureArgs extends Dynamic {
    private Exception _exception;

    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }
}
