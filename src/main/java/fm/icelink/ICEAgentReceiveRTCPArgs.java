/*
 * Carries received RTCP packets and their media stream; Example's handler iterates getPackets and
 * prints each packet's class name.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentReceiveRTCPArgs extends Dynamic {
    private ICEMediaStream _mediaStream;

    public void setMediaStream(ICEMediaStream value) {
        _mediaStream = value;
    }

    private RTCPPacket[] _packets;

    public RTCPPacket[] getPackets() {
        return _packets;
    }

    public void setPackets(RTCPPacket[] value) {
        _packets = value;
    }
}
