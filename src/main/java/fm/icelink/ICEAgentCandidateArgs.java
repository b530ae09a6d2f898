/*
 * Carries one candidate raised by an agent; Example's trickle reads it and forwards it to the
 * peer.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentCandidateArgs extends Dynamic {
    private Candidate _candidate;

    public Candidate getCandidate() {
        return _candidate;
    }

    public void setCandidate(Candidate value) {
        _candidate = value;
    }
}
