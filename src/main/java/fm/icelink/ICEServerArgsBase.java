/*
 * Holds the server address, its index, the host candidate and the media stream that both bind and
 * allocate args carry. One set of setters therefore serves every server request and its callbacks.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * The fields the ICEServerBind*Args and ICEServerAllocate*Args share. The server address index
 * starts at 0 and counts through the agent's server addresses.
 */
abstract class ICEServerArgsBase extends Dynamic {
    /**
     * Address of the STUN or TURN server to contact.
     */
    private TransportAddress _serverAddress;

    public TransportAddress getServerAddress() {
        return _serverAddress;
    }

    public void setServerAddress(TransportAddress value) {
        _serverAddress = value;
    }

    private int _serverAddressIndex;

    public int getServerAddressIndex() {
        return _serverAddressIndex;
    }

    public void setServerAddressIndex(int value) {
        _serverAddressIndex = value;
    }

    private ICEHostCandidate _hostCandidate;

    public ICEHostCandidate getHostCandidate() {
        return _hostCandidate;
    }

    public void setHostCandidate(ICEHostCandidate value) {
        _hostCandidate = value;
    }

    /**
     * Media stream for the request; null unless set.
     */
    private ICEMediaStream _mediaStream;

    public void setMediaStream(ICEMediaStream value) {
        _mediaStream = value;
    }
}
