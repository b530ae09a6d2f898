/*
 * Carries one received RTP packet together with the media stream and payload format it belongs to,
 * and, being Dynamic, any extra properties a caller attaches. Each field is stored by its setter
 * and returned unchanged.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentReceiveRTPArgs extends Dynamic {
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

    private RTPPacket _packet;

    public RTPPacket getPacket() {
        return _packet;
    }

    public void setPacket(RTPPacket value) {
        _packet = value;
    }
}
