/*
 * Args for a successful allocation, carrying two results, the server-reflexive candidate and the
 * relayed candidate, alongside the shared credential and server fields.
 */
package fm.icelink;

class ICEServerAllocateSuccessArgs extends ICEServerAllocateArgsBase {
    private ICEServerReflexiveCandidate _serverReflexiveCandidate;

    public ICEServerReflexiveCandidate getServerReflexiveCandidate() {
        return _serverReflexiveCandidate;
    }

    public void setServerReflexiveCandidate(ICEServerReflexiveCandidate value) {
        _serverReflexiveCandidate = value;
    }

    private ICERelayedCandidate _relayedCandidate;

    public ICERelayedCandidate getRelayedCandidate() {
        return _relayedCandidate;
    }

    public void setRelayedCandidate(ICERelayedCandidate value) {
        _relayedCandidate = value;
    }
}
