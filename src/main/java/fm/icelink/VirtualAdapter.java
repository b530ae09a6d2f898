/*
 * An adapter of the in-process network, holding the IP address its sockets are meant to use.
 */
package fm.icelink;

/**
 * A network adapter of the in-process network: VirtualUdpSockets bound to its address reach each
 * other without real sockets.
 */
class VirtualAdapter
{
    private String _ipAddress;

    public VirtualAdapter(String ipAddress)
    {
        _ipAddress = ipAddress;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }
}
