/*
 * Gives peer reflexive candidates the prflx SDP type and ties a learned one to the host candidate
 * that saw it.
 */
package fm.icelink;

/**
 * An address learned from a connectivity check. Its base and host are the given host candidate
 * (null for one from SDP); the caller sets the priority.
 */
class ICEPeerReflexiveCandidate extends ICECandidate
{
    public ICEPeerReflexiveCandidate(String ipAddress, int port, ICEComponent component, ICEHostCandidate hostCandidate)
    {
        super(ipAddress, port, component);
        // A null host also leaves the base null, so such a candidate has no related address and
        // uses its own IP in the foundation hash.
        setBaseCandidate(hostCandidate);
        setHostCandidate(hostCandidate);
    }

    @Override
    public String getType()
    {
        return "prflx";
    }
}
