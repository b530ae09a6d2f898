/*
 * Runs pairs of agents over virtual UDP through Recorder, whose queues and waits expose
 * candidates, RTP, RTCP, up and down events. Each test builds agents and exchanges offer and
 * answer through link or Recorder.linkUp, then polls those queues with timeouts. sendRTP answers
 * -1 until an agent is up, so sending must follow the link. The tests cover nomination of every
 * stream, STUN check handling, DTLS-SRTP and SDES keying, RTP/RTCP delivery, disconnect and
 * dead-peer detection.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.UdpReceiveArgs;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class LinkTest
{
    /**
     * SDES with the default suite, used wherever a test does not vary the mode.
     */
    private static final EncryptionMode SDES = EncryptionMode.Default;

    private static ICEMediaStream video() throws Exception
    {
        // A video stream offering only VP8, as payload type 96 at 90000 Hz, with the SDES mode.
        return new ICEMediaStream(new TransportAddress[0], new ICEMediaFormat[] { new ICEMediaFormat(96, "VP8", 90000, null) },
                "video", new EncryptionMode[] { SDES }, false, 1);
    }

    private static Recorder agent(ICEAgentRole role, ICEMediaStream... streams) throws Exception
    {
        return Recorder.virtual(role, streams);
    }

    /**
     * The example's signalling, with the offer and answer passed through edits; returns both SDPs.
     */
    private static String[] link(Recorder offerer, Recorder answerer, boolean trickle, UnaryOperator<String> editOffer, UnaryOperator<String> editAnswer) throws Exception
    {
        // Candidate forwarding is hooked in both directions before create and accept start the
        // exchange.
        if (trickle)
        {
            Example.trickle(offerer.agent, answerer.agent);
            Example.trickle(answerer.agent, offerer.agent);
        }
        // The edits change only what the peer receives; the SDPs returned are the unedited ones.
        String offer = Recorder.create(offerer);
        answerer.agent.accept(Recorder.sdp(editOffer.apply(offer)));
        String answer = Recorder.create(answerer);
        offerer.agent.accept(Recorder.sdp(editAnswer.apply(answer)));
        return new String[] { offer, answer };
    }

    private static String attribute(String sdp, String name)
    {
        // Returns the value after "name:" up to the next whitespace, so "a=ice-ufrag:Xy12" gives
        // "Xy12". Only the first match in the whole SDP counts, and the assert fails if there is
        // none.
        Matcher m = Pattern.compile(name + ":(\\S+)").matcher(sdp);
        assertTrue(name, m.find());
        return m.group(1);
    }

    private static RTPPacket rtp(String payload)
    {
        return new RTPPacket(payload.getBytes());
    }

    private static void assertReceived(Recorder to, String payload) throws Exception
    {
        // Waits up to five seconds for the next RTP event; a null result means nothing arrived.
        ICEAgentReceiveRTPArgs e = to.rtp.poll(5, TimeUnit.SECONDS);
        assertNotNull("no RTP " + payload, e);
        assertEquals(payload, new String(e.getPacket().getPayload()));
    }

    private static STUNMessage request(String username, String password) throws Exception
    {
        // Builds the request a controlled peer would send: USERNAME as given, fixed PRIORITY and
        // ICE-CONTROLLED values, and MESSAGE-INTEGRITY keyed from the password. FINGERPRINT is set
        // last.
        STUNBindingRequest request = new STUNBindingRequest();
        request.setUsername(new STUNUsernameAttribute(username));
        request.setPriority(new STUNPriorityAttribute(1862270975L));
        request.setIceControlled(new STUNIceControlledAttribute(7));
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(password)));
        request.setFingerprint(new STUNFingerprintAttribute());
        return request;
    }

    // OnUp once both streams (audio and video) have a nominated pair.
    @Test
    public void upNominatesEveryStream() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, false), video());
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, false), video());
        Recorder.linkUp(a, b);
        // Every stream on both sides must have a nominated pair, not just the first.
        for (Recorder r : new Recorder[] { a, b })
        {
            assertEquals(2, r.agent.getMediaStreams().length);
            for (ICEMediaStream s : r.agent.getMediaStreams())
            {
                assertTrue(s.getSdpMediaType(), s.getValidList().getHasNominated());
            }
        }
    }

    // Bad USERNAME or MESSAGE-INTEGRITY dropped, a good check answered, its unknown
    // source learned as peer reflexive and checked; the failed check list brings OnDown.
    @Test
    public void checksAnsweredLearnedAndFailed() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, false));
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, false));
        String[] sdp = link(a, b, false, s -> s, s -> s);
        // USERNAME puts the receiver's ufrag first, so a request to a uses the offer's ufrag
        // before the answer's and is signed with a's ice-pwd.
        String user = attribute(sdp[0], "ice-ufrag") + ":" + attribute(sdp[1], "ice-ufrag"), password = attribute(sdp[0], "ice-pwd");
        // Polls up to 100 times at 20 ms, about two seconds, for a's first candidate; the get
        // below fails if none came.
        for (int i = 0; i < 100 && a.candidates.isEmpty(); i++)
        {
            Thread.sleep(20);
        }
        SDPCandidateAttribute host = (SDPCandidateAttribute)SDPAttribute.parse(a.candidates.get(0).getSdpCandidateAttribute());

        // A socket on its own adapter gives a source address a has never seen as a candidate.
        VirtualUdpSocket socket = new VirtualUdpSocket(new VirtualAdapter("10.99.0.1"));
        socket.bind("10.99.0.1", 0);
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        UdpReceiveArgs args = new UdpReceiveArgs(null);
        // Each success queues the datagram and re-arms the receive, so one receive is always
        // pending.
        args.setOnSuccess(e -> {
            received.add(e.getBuffer());
            socket.receiveAsync(args);
        });
        args.setOnFailure(e -> { });
        args.setOnComplete(e -> { });
        socket.receiveAsync(args);

        STUNMessage good = request(user, password);
        // The first two requests differ only in USERNAME prefix or password and must be dropped
        // without reply, so the first response seen must belong to good.
        for (STUNMessage m : new STUNMessage[] { request("nobody:" + user, password), request(user, password + "x"), good })
        {
            socket.send(m.getBytes(), host.getConnectionAddress(), host.getPort());
        }
        STUNMessage response = STUNMessage.parseBytes(received.poll(5, TimeUnit.SECONDS));
        assertTrue(response instanceof STUNBindingResponse);
        assertArrayEquals(good.getTransactionId(), response.getTransactionId());
        // a then sends its own binding request to the unknown source, showing the source was
        // learned and checked.
        assertTrue(STUNMessage.parseBytes(received.poll(5, TimeUnit.SECONDS)) instanceof STUNBindingRequest);

        // With trickle off and the probe socket never answering, a's checks fail within 20 seconds
        // and it goes down with the initialization reason.
        assertEquals("One or more media streams failed to initialize.", a.awaitDown(20));
        // Whatever else arrived must hold no binding response, confirming that neither bad request
        // was answered.
        for (byte[] bytes : received)
        {
            assertFalse(STUNMessage.parseBytes(bytes) instanceof STUNBindingResponse);
        }
        socket.close();
    }

    // DTLS-SRTP handshake (controlling serves) gives keys that carry RTP both ways.
    @Test
    public void dtlsKeysCarryMedia() throws Exception
    {
        // The true flag asks for DTLS on the audio stream.
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, true));
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, true));
        Recorder.linkUp(a, b);
        // A positive return means the packet went out; payload type 0 selects the audio stream.
        assertTrue(a.agent.sendRTP((byte)0, rtp("to b")) > 0);
        assertReceived(b, "to b");
        assertTrue(b.agent.sendRTP((byte)0, rtp("to a")) > 0);
        assertReceived(a, "to a");
    }

    // An offer fingerprint that does not match the certificate fails the handshake.
    @Test
    public void dtlsFingerprintMismatchGoesDown() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, true));
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, true));
        // Replaces the first character after the hash name with "1" if it was "0", else with "0",
        // so the fingerprint always changes: "sha-256 AB:.." becomes "sha-256 0B:..". Only the
        // offer is edited, so b is the side that sees the mismatch.
        link(a, b, true, s -> Pattern.compile("(fingerprint:\\S+ )(\\w)").matcher(s)
                .replaceFirst(m -> m.group(1) + (m.group(2).equals("0") ? "1" : "0")), s -> s);
        assertEquals("One or more media streams failed to complete DTLS handshake.", b.awaitDown(20));
        // The up latch still at one shows that b never came up.
        assertEquals(1, b.up.getCount());
    }

    // SDES-SRTP with each suite (crypto attribute in the answer) and Null carries RTP.
    @Test
    public void sdesEveryModeCarriesMedia() throws Exception
    {
        // Each mode gets fresh agents, and the pair is disconnected at the end of the iteration so
        // it does not keep running into the next mode.
        for (EncryptionMode mode : EncryptionMode.values())
        {
            Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(mode, false));
            Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(mode, false));
            String[] sdp = link(a, b, true, s -> s, s -> s);
            assertTrue(mode + " up", a.awaitUp() && b.awaitUp());
            // The answer carries a crypto line exactly when the mode is not Null, and that line
            // names the mode's suite.
            assertEquals(mode.toString(), mode != EncryptionMode.Null, sdp[1].contains("crypto:"));
            if (mode != EncryptionMode.Null)
            {
                assertTrue(sdp[1].contains(SDPCryptoSuite.getCryptoSuite(mode)));
            }
            a.agent.sendRTP((byte)0, rtp(mode.toString()));
            assertReceived(b, mode.toString());
            a.agent.disconnect(new ICEDisconnectArgs("done"));
        }
    }

    // An answer whose only crypto suite the offerer does not know fails ICE processing.
    @Test
    public void sdesUnknownSuiteFails() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, false));
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, false));
        // Only the answer is edited, so it is the offerer a that finds no suite it knows.
        link(a, b, true, s -> s, s -> s.replace(SDPCryptoSuite.getCryptoSuite(SDES), "UNKNOWN_SUITE"));
        String reason = a.awaitDown(5);
        assertTrue(reason, reason.startsWith("ICE processing failed."));
    }

    // sendRTP is -1 before up, arrives with its media format, throws on a stream the answer disabled.
    @Test
    public void rtpWithFormatAndDisabledStream() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, false), video());
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, false));
        // Before linkUp the agent is not up, so sendRTP reports -1 instead of throwing.
        assertEquals(-1, a.agent.sendRTP((byte)0, rtp("early")));
        Recorder.linkUp(a, b);
        a.agent.sendRTP((byte)0, rtp("pcmu"));
        ICEAgentReceiveRTPArgs e = b.rtp.poll(5, TimeUnit.SECONDS);
        assertEquals("pcmu", new String(e.getPacket().getPayload()));
        // The event carries the format matched from the payload type: PCMU at 8000 Hz for type 0.
        assertEquals("PCMU", e.getMediaFormat().getEncodingName());
        assertEquals(8000, e.getMediaFormat().getClockRate());
        // b has no video, so the answer disables that stream and sending on payload type 96
        // throws.
        Exception ex = assertThrows(Exception.class, () -> a.agent.sendRTP((byte)96, rtp("vp8")));
        assertEquals("Cannot send. Media stream is unsupported by peer.", ex.getMessage());
    }

    // sendRTCP puts a sender report first and stamps the PLI with the stream's SSRC.
    @Test
    public void rtcpSenderReportFirstAndPliSender() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, false));
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, false));
        Recorder.linkUp(a, b);
        // Only a PLI is passed; the agent puts a sender report ahead of it, so b receives two
        // packets.
        a.agent.sendRTCP((byte)0, new RTCPPacket[] { new RTCPPliPacket(1234) });
        RTCPPacket[] packets = b.rtcp.poll(5, TimeUnit.SECONDS);
        assertEquals(2, packets.length);
        assertTrue(packets[0] instanceof RTCPSrPacket);
        RTCPPliPacket pli = (RTCPPliPacket)packets[1];
        // The media-source SSRC stays as given, while the sender SSRC becomes a's component SSRC.
        assertEquals(1234, pli.getMediaSourceSynchronizationSource());
        assertEquals(a.agent.getMediaStreams()[0].getComponent().getSynchronizationSource(), pli.getPacketSenderSynchronizationSource());
    }

    // Disconnect sends a BYE whose reason takes the peer down once, closes sockets; inactive reports its error.
    @Test
    public void disconnectByeAndInactive() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, false));
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, false));
        Recorder.linkUp(a, b);
        LinkedBlockingQueue<ICEDisconnectCompleteArgs> done = new LinkedBlockingQueue<ICEDisconnectCompleteArgs>();
        ICEDisconnectArgs args = new ICEDisconnectArgs("Leaving now.");
        args.setOnComplete(done::add);
        a.agent.disconnect(args);
        // a goes down with its own reason, OnComplete carries no exception, and b goes down with
        // the reason from the BYE.
        assertEquals("Leaving now.", a.awaitDown(5));
        assertNull(done.poll(5, TimeUnit.SECONDS).getException());
        assertEquals("Leaving now.", b.awaitDown(5));
        assertNull(b.awaitDown(1));
        // Every host socket of a must be closed after the disconnect.
        for (ICEHostCandidate host : a.agent.getMediaStreams()[0].getComponent().getHostCandidates())
        {
            assertTrue(host.getVirtualSocket().getIsClosed());
        }

        // An agent that never ran create is inactive, so OnComplete reports an error, yet OnDown
        // still fires with the given reason.
        Recorder idle = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, false));
        ICEDisconnectArgs idleArgs = new ICEDisconnectArgs("Never up.");
        idleArgs.setOnComplete(done::add);
        idle.agent.disconnect(idleArgs);
        assertEquals("Agent is inactive.", done.poll(5, TimeUnit.SECONDS).getException().getMessage());
        assertEquals("Never up.", idle.awaitDown(5));
    }

    // Keep-alives on the active pair find a peer whose sockets closed: "Dead stream detected.".
    @Test
    public void deadPairDisconnects() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, Recorder.audio(SDES, false));
        Recorder b = agent(ICEAgentRole.Controlled, Recorder.audio(SDES, false));
        Recorder.linkUp(a, b);
        // Closing b's sockets sends no BYE, so a can only notice through failing keep-alives,
        // allowed up to 30 seconds.
        for (ICEHostCandidate host : b.agent.getMediaStreams()[0].getComponent().getHostCandidates())
        {
            host.getVirtualSocket().close();
        }
        assertEquals("Dead stream detected.", a.awaitDown(30));
        // Dead-stream detection also raises OnDown only once.
        assertNull(a.awaitDown(1));
    }
}
