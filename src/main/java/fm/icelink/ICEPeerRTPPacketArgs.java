/*
 * Carries one RTP packet received from a peer, with the local candidate it arrived on, the
 * sender's address, the media stream and the payload format it matched. It holds a single packet,
 * unlike the RTCP args that hold an array, and is not Dynamic; fields are stored as set.
 */
package fm.icelink;

class ICEPeerRTPPacketArgs {
    private RTPPacket _packet;

    public RTPPacket getPacket() {
        return _packet;
    }

    public void setPacket(RTPPacket value) {
        _packet = value;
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

    private ICEMediaFormat _mediaFormat;

    public ICEMediaFormat getMediaFormat() {
        return _mediaFormat;
    }

    public void setMediaFormat(ICEMediaFormat value) {
        _mediaFormat = value;
    }
}
