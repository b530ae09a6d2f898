// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class CallbackState {
    private final SingleAction<Object> _callback;
    private final Object _state;

    public CallbackState(SingleAction<Object> callback, Object state) {
        _callback = callback;
        _state = state;
    }

    public void execute() {
        _callback.invoke(_state);
    }
}
