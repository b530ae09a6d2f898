// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class UdpReceiveSuccessArgs {
    private final Object _state;
    private final byte[] _buffer;
    private final String _remoteIPAddress;
    private final int _remotePort;
    private final int _discardedPacketCount;

    public UdpReceiveSuccessArgs(Object state, byte[] buffer, String remoteIPAddress, int remotePort, int discardedPacketCount) {
        _state = state;
        _buffer = buffer;
        _remoteIPAddress = remoteIPAddress;
        _remotePort = remotePort;
        _discardedPacketCount = discardedPacketCount;
    }

    public Object getState() {
        return _state;
    }

    public byte[] getBuffer() {
        return _buffer;
    }

    public String getRemoteIPAddress() {
        return _remoteIPAddress;
    }

    public int getRemotePort() {
        return _remotePort;
    }

    /** Packets dropped on a full queue since the previous successful receive. */
    public int getDiscardedPacketCount() {
        return _discardedPacketCount;
    }
}
