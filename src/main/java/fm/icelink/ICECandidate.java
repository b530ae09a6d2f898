/*
 * Base for local and remote ICE candidates: subclasses override getType, getServerAddress and
 * getRelatedAddress, and the base class turns these into a foundation and an SDP candidate
 * attribute. Priority is either set directly, as remote candidates take it from SDP, or computed
 * from a type preference, a local preference and the component ID. fromSDPCandidateAttribute goes
 * the other way and picks the subclass from the SDP type string. The component ties each candidate
 * to its media stream, whose index tags the outgoing Candidate.
 */
package fm.icelink;

import fm.NullableInteger;

/**
 * A transport address that is an ICE candidate of one component: its priority, foundation, base
 * and host candidate, and its SDP form. Equality is by address and port.
 */
abstract class ICECandidate extends TransportAddress
{
    public ICECandidate(String ipAddress, int port, ICEComponent component)
    {
        super(ipAddress, port);
        _component = component;
    }

    public ICEComponent getComponent()
    {
        return _component;
    }
    private ICEComponent _component;

    public long getPriority()
    {
        return _priority;
    }
    private long _priority;

    public void setPriority(long value)
    {
        _priority = value;
    }

    public void setPriority(byte typePreference, int localPreference)
    {
        // The component must be set; its ID fills the low byte of the priority.
        setPriority(calculatePriority(typePreference, localPreference, getComponent().getId()));
    }

    /**
     * RFC 8445 §5.1.2.1: (2^24)*type preference + (2^8)*local preference + (256 - component ID).
     */
    public static long calculatePriority(int typePreference, int localPreference, int componentId)
    {
        // With type preference 126, local preference 65535 and component 1 this gives 126*16777216
        // + 65535*256 + 255 = 2130706431; a component ID above 256 would make the last term
        // negative.
        return (1L << 24) * typePreference + (1L << 8) * localPreference + (256 - componentId);
    }

    /**
     * Unless set (a remote candidate keeps the one from its SDP), the foundation is a hash of the
     * type, the base IP and the server address, so candidates alike in those three share it.
     */
    public String getFoundation()
    {
        if (_foundation == null)
        {
            // A candidate without a base hashes its own IP, so a host candidate and the candidates
            // based on it share the IP term.
            ICECandidate base = (getBaseCandidate() == null) ? this : getBaseCandidate();
            // Masking the sign bit keeps the decimal text non-negative; a null server address is
            // concatenated as the text null, so all candidates without a server match in that
            // term.
            _foundation = Integer.toString((getType() + " " + base.getIPAddress() + " " + getServerAddress()).hashCode() & 0x7fffffff);
        }
        return _foundation;
    }
    private String _foundation;

    public void setFoundation(String value)
    {
        _foundation = value;
    }

    public ICECandidate getBaseCandidate()
    {
        return _baseCandidate;
    }
    private ICECandidate _baseCandidate;

    public void setBaseCandidate(ICECandidate value)
    {
        _baseCandidate = value;
    }

    public ICECandidate getHostCandidate()
    {
        return _hostCandidate;
    }
    private ICECandidate _hostCandidate;

    public void setHostCandidate(ICECandidate value)
    {
        _hostCandidate = value;
    }

    /**
     * The same address learned twice by one kind of candidate is redundant.
     */
    public String getRedundancyKey()
    {
        return toString();
    }

    /**
     * Null unless the candidate was obtained from a STUN or TURN server.
     */
    public TransportAddress getServerAddress()
    {
        return null;
    }

    /**
     * The SDP candidate type; a host candidate keeps this one.
     */
    public String getType()
    {
        return "host";
    }

    /**
     * The SDP related address: the base for reflexive candidates, none for a host candidate.
     */
    protected TransportAddress getRelatedAddress()
    {
        return (getBaseCandidate() == this) ? null : getBaseCandidate();
    }

    public Candidate toCandidate()
    {
        Candidate candidate = new Candidate();
        // The media stream's index becomes the SDP media line index, and the attribute is carried
        // as text.
        candidate.setSdpMediaIndex(new NullableInteger(getComponent().getMediaStream().getIndex()));
        candidate.setSdpCandidateAttribute(toSDPCandidateAttribute().toString());
        return candidate;
    }

    public SDPCandidateAttribute toSDPCandidateAttribute()
    {
        // The transport is always udp.
        SDPCandidateAttribute attribute = new SDPCandidateAttribute(getFoundation(), getComponent().getId(), "udp",
                getPriority(), getIPAddress(), getPort(), getType());
        TransportAddress related = getRelatedAddress();
        // Only a candidate with a related address gets the raddr and rport fields, so a host
        // candidate has neither.
        if (related != null)
        {
            attribute.setRelatedAddress(related.getIPAddress());
            attribute.setRelatedPort(related.getPort());
        }
        return attribute;
    }

    /**
     * Builds a remote candidate of the class its SDP type names, with the priority and foundation
     * from the attribute.
     */
    public static ICECandidate fromSDPCandidateAttribute(SDPCandidateAttribute attribute, ICEComponent component)
    {
        String ip = attribute.getConnectionAddress();
        int port = attribute.getPort();
        ICECandidate candidate;
        // Any type other than srflx, prflx or relay, including an unknown one, yields a host
        // candidate.
        switch (attribute.getCandidateType())
        {
            case "srflx": candidate = new ICEServerReflexiveCandidate(ip, port, component, null, null); break;
            // A peer reflexive candidate built here has a null base and host, so it has no related
            // address.
            case "prflx": candidate = new ICEPeerReflexiveCandidate(ip, port, component, null); break;
            case "relay": candidate = new ICERelayedCandidate(ip, port, component); break;
            default: candidate = new ICEHostCandidate(ip, port, component); break;
        }
        // The priority and foundation come from the peer as they are, so the lazy hash in
        // getFoundation is used only if the attribute's foundation is null.
        candidate.setPriority(attribute.getPriority());
        candidate.setFoundation(attribute.getFoundation());
        return candidate;
    }

    @Override
    public String toString()
    {
        // Prefixing the type makes two candidates of different types at one address differ in this
        // text and so in their redundancy key.
        return getType() + " " + super.toString();
    }
}
