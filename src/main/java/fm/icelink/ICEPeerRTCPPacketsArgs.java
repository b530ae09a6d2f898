/*
 * Carries a batch of RTCP packets received from a peer, with the local candidate they arrived on,
 * the remote address they came from and their media stream. It is not Dynamic, and each field
 * holds whatever its setter was given.
 */
package fm.icelink;

class ICEPeerRTCPPacketsArgs {
    private RTCPPacket[] _packets;

    public RTCPPacket[] getPackets() {
        return _packets;
    }

    public void setPackets(RTCPPacket[] value) {
        _packets = value;
    }

    private ICECandidate _localCandidate;

    public ICECandidate getLocalCandidate() {
        return _localCandidate;
    }

    public void setLocalCandidate(ICECandidate value) {
        _localCandidate = value;
    }

    private TransportAddress _remoteAddress;

    public TransportAddress getRemoteAddress() {
        return _remoteAddress;
    }

    public void setRemoteAddress(TransportAddress value) {
        _remoteAddress = value;
    }

    private ICEMediaStream _mediaStream;

    public ICEMediaStream getMediaStream() {
        return _mediaStream;
    }

    public void setMediaStream(ICEMediaStream value) {
        _mediaStream = value;
    }
}
