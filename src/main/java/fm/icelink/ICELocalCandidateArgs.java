/*
 * Wraps a single local candidate for an event; unlike the agent's args it is not Dynamic.
 */
package fm.icelink;

class ICELocalCandidateArgs {
    private ICECandidate _candidate;

    public ICECandidate getCandidate() {
        return _candidate;
    }

    public void setCandidate(ICECandidate value) {
        _candidate = value;
    }
}
