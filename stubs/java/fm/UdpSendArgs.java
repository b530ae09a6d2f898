// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class UdpSendArgs {
    private final byte[] _buffer;
    private final String _ipAddress;
    private final int _port;
    private final Object _state;
    private SingleAction<UdpSendSuccessArgs> _onSuccess;
    private SingleAction<UdpSendFailureArgs> _onFailure;

    public UdpSendArgs(byte[] buffer, String ipAddress, int port, Object state) {
        _buffer = buffer;
        _ipAddress = ipAddress;
        _port = port;
        _state = state;
    }

    public byte[] getBuffer() {
        return _buffer;
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public int getPort() {
        return _port;
    }

    public Object getState() {
        return _state;
    }

    public SingleAction<UdpSendSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<UdpSendSuccessArgs> value) {
        _onSuccess = value;
    }

    public SingleAction<UdpSendFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<UdpSendFailureArgs> value) {
        _onFailure = value;
    }
}
