// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class UdpReceiveFailureArgs {
    private final Object _state;
    private final Exception _exception;

    public UdpReceiveFailureArgs(Object state, Exception exception) {
        _state = state;
        _exception = exception;
    }

    public Object getState() {
        return _state;
    }

    public Exception getException() {
        return _exception;
    }
}
