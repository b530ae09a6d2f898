/*
 * Args for a successful binding, adding the server-reflexive candidate it found to the shared
 * server fields; unlike allocation, it has no relayed candidate.
 */
package fm.icelink;

class ICEServerBindSuccessArgs extends ICEServerArgsBase {
    private ICEServerReflexiveCandidate _serverReflexiveCandidate;

    public ICEServerReflexiveCandidate getServerReflexiveCandidate() {
        return _serverReflexiveCandidate;
    }

    public void setServerReflexiveCandidate(ICEServerReflexiveCandidate value) {
        _serverReflexiveCandidate = value;
    }
}
