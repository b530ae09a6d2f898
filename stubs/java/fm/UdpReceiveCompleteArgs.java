// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class UdpReceiveCompleteArgs {
    private final Object _state;

    public UdpReceiveCompleteArgs(Object state) {
        _state = state;
    }

    public Object getState() {
        return _state;
    }
}
