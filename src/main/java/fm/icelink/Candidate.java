/*
 * Holds one candidate as two independently settable values, with no parsing or checks; Example's
 * trickle hands these objects between the agents unchanged.
 */
package fm.icelink;

import fm.NullableInteger;

/**
 * A candidate as exchanged with the peer: the index of its SDP media description and its SDP
 * candidate line ("candidate:...", without "a=").
 */
class Candidate {
    /**
     * Left null until it is set.
     */
    private NullableInteger _sdpMediaIndex;

    public NullableInteger getSdpMediaIndex() {
        return _sdpMediaIndex;
    }

    public void setSdpMediaIndex(NullableInteger value) {
        _sdpMediaIndex = value;
    }

    private String _sdpCandidateAttribute;

    public String getSdpCandidateAttribute() {
        return _sdpCandidateAttribute;
    }

    public void setSdpCandidateAttribute(String value) {
        _sdpCandidateAttribute = value;
    }
}
