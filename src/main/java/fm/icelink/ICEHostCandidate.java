/*
 * Represents a candidate bound to a local UDP socket or virtual socket that is its own base and
 * host candidate; derived server-reflexive, relayed and peer-reflexive candidates are linked to
 * it, and pair code reaches the message broker and local preference through it. The full
 * constructor takes address and port from the socket, or from the virtual socket when the socket
 * is null, and builds the message broker over both. The raise methods take received data, DTLS
 * packets or STUN requests with a discarded-packet count, log any discards and hand the payload to
 * the media stream, attributing relayed traffic to the relayed candidate. Its priority comes from
 * type preference 126 and the local preference.
 */
package fm.icelink;

import fm.IntegerExtensions;
import fm.Log;
import fm.UdpSocket;

class ICEHostCandidate extends ICECandidate
{
    public long getAdapterSpeed()
    {
        return _adapterSpeed;
    }
    private long _adapterSpeed;

    public int getLocalPreference()
    {
        return _localPreference;
    }
    private int _localPreference;

    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }
    private ICEMediaStream _mediaStream;

    public ICEMessageBroker getMessageBroker()
    {
        return _messageBroker;
    }
    private ICEMessageBroker _messageBroker;

    public ICEPeerReflexiveCandidate getPeerReflexiveCandidate()
    {
        return _peerReflexiveCandidate;
    }
    private ICEPeerReflexiveCandidate _peerReflexiveCandidate;

    public ICERelayedCandidate getRelayedCandidate()
    {
        return _relayedCandidate;
    }
    private ICERelayedCandidate _relayedCandidate;

    /**
     * A host candidate has no server, so this always returns null.
     */
    @Override
    public TransportAddress getServerAddress()
    {
        return null;
    }

    public ICEServerReflexiveCandidate getServerReflexiveCandidate()
    {
        return _serverReflexiveCandidate;
    }
    private ICEServerReflexiveCandidate _serverReflexiveCandidate;

    public UdpSocket getSocket()
    {
        return _socket;
    }
    private UdpSocket _socket;

    public VirtualUdpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }
    private VirtualUdpSocket _virtualSocket;

    /**
     * Sets only the base candidate; socket, virtual socket, media stream, message broker and host
     * candidate stay unset on an instance built this way.
     */
    public ICEHostCandidate(String ipAddress, int port, ICEComponent component)
    {
        super(ipAddress, port, component);
        super.setBaseCandidate(this);
    }

    public ICEHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, ICEMediaStream mediaStream,
            ICEComponent component, long adapterSpeed) throws Exception, TLSFatalAlert
    {
        // At least one of socket and virtualSocket must be non-null; when both are given, the
        // socket's address and port are used.
        super(((socket == null) ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress()),
                ((socket == null) ? virtualSocket.getLocalPort() : socket.getLocalPort()), component);
        setSocket(socket);
        setVirtualSocket(virtualSocket);
        setMediaStream(mediaStream);
        setAdapterSpeed(adapterSpeed);
        super.setBaseCandidate(this);
        super.setHostCandidate(this);
        // Created last, after sockets and media stream are set, with this candidate as its owner.
        _messageBroker = new ICEMessageBroker(socket, virtualSocket, this);
    }

    /**
     * Discards are logged at debug level here, but at warn level for DTLS and requests. When
     * relayed is true the payload is attributed to the relayed candidate linked to this host,
     * otherwise to this host candidate.
     */
    void raiseData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) throws Exception
    {
        // Discarded packet count.
        if (discardedPacketCount > 0)
        {
            // Log the action.
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("{0} packets discarded while receiving data for {1} stream.", new String[] {
                        IntegerExtensions.toString(discardedPacketCount),
                        getMediaStream().getSdpMediaType() });
            }
        }

        // Identify the candidate.
        ICECandidate candidate = (relayed ? getRelayedCandidate() : this);

        // Reflect.
        getMediaStream().raiseData(data, candidate, remoteAddress);
    }

    /**
     * Same attribution as raiseData, for DTLS handshake packets, with discards logged as warnings.
     */
    void raiseDtls(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
    {
        // Discarded packet count.
        if (discardedPacketCount > 0)
        {
            // Log the action.
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded while receiving DTLS handshake for {1} stream.", new String[] {
                        IntegerExtensions.toString(discardedPacketCount),
                        getMediaStream().getSdpMediaType() });
            }
        }

        // Identify the candidate.
        ICECandidate candidate = (relayed ? getRelayedCandidate() : this);

        // Reflect
        getMediaStream().raiseDtls(data, candidate, remoteAddress);
    }

    /**
     * Forwards a received STUN request with the same attribution, so the media stream learns on
     * which local candidate, host or relayed, the check arrived.
     */
    void raiseRequest(STUNMessage request,
            TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) throws Exception, TLSFatalAlert
    {
        // Discarded packet count.
        if (discardedPacketCount > 0)
        {
            // Log the action.
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded while receiving peer check for {1} stream.", new String[] {
                        IntegerExtensions.toString(discardedPacketCount),
                        getMediaStream().getSdpMediaType() });
            }
        }

        // Identify the candidate.
        ICECandidate candidate = (relayed ? getRelayedCandidate() : this);

        // Reflect.
        getMediaStream().raiseRequest(request, candidate, remoteAddress);
    }

    public void setAdapterSpeed(long value)
    {
        _adapterSpeed = value;
    }

    /**
     * Recomputes the candidate priority from type preference 126 and the new local preference on
     * every call; ICECandidatePair also reads this value when it builds binding requests.
     */
    public void setLocalPreference(int value) throws Exception
    {
        _localPreference = value;
        super.setPriority(_typePreference, _localPreference);
    }

    private void setMediaStream(ICEMediaStream value)
    {
        _mediaStream = value;
    }

    public void setPeerReflexiveCandidate(ICEPeerReflexiveCandidate value)
    {
        _peerReflexiveCandidate = value;
    }

    public void setRelayedCandidate(ICERelayedCandidate value)
    {
        _relayedCandidate = value;
    }

    public void setServerReflexiveCandidate(ICEServerReflexiveCandidate value)
    {
        _serverReflexiveCandidate = value;
    }

    private void setSocket(UdpSocket value)
    {
        _socket = value;
    }

    private void setVirtualSocket(VirtualUdpSocket value)
    {
        _virtualSocket = value;
    }
    /**
     * Host type preference passed to setPriority together with the local preference.
     */
    private static byte _typePreference = 126;
}
