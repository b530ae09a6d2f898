/*
 * Builds a server-reflexive candidate from the address a server reported and records that server.
 * Its priority comes from a fixed type preference of 100 combined with the host candidate's local
 * preference. keepAlive later reuses the same server address and the host candidate's message
 * broker to send a binding request.
 */
package fm.icelink;

/**
 * The address a STUN or TURN server saw for a host candidate. Its base and host are that host
 * candidate; a remote one (from SDP) has neither.
 */
class ICEServerReflexiveCandidate extends ICECandidate
{
    public ICEServerReflexiveCandidate(String ipAddress, int port, ICEComponent component,
            ICEHostCandidate hostCandidate, TransportAddress serverAddress)
    {
        super(ipAddress, port, component);
        _serverAddress = serverAddress;
        setBaseCandidate(hostCandidate);
        setHostCandidate(hostCandidate);
        // Without a host candidate, the priority is not set here.
        if (hostCandidate != null)
        {
            setPriority(_typePreference, hostCandidate.getLocalPreference());
        }
    }

    @Override
    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }
    private TransportAddress _serverAddress;

    @Override
    public String getType()
    {
        return "srflx";
    }

    /**
     * Keeps the NAT binding open with a binding request to the server; the result is ignored.
     */
    public void keepAlive() throws Exception
    {
        // Caps the request at 2 attempts and sets no callbacks.
        ICESendRequestArgs args = new ICESendRequestArgs(new STUNBindingRequest(), getServerAddress());
        args.setMaxAttempts(2);
        ((ICEHostCandidate)getHostCandidate()).getMessageBroker().sendRequest(args);
    }

    private static byte _typePreference = 100;
}
