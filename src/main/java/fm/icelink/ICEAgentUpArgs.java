/*
 * Holds the agent's role and its media streams; only setters exist, and values are stored as
 * given.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentUpArgs extends Dynamic {
    private ICEAgentRole _role;

    public void setRole(ICEAgentRole value) {
        _role = value;
    }

    private ICEMediaStream[] _mediaStreams;

    public void setMediaStreams(ICEMediaStream[] value) {
        _mediaStreams = value;
    }
}
