/*
 * Checks offer and answer building at the SDP level: what create writes, and how accept on each
 * side negotiates formats, crypto suites and disabled streams. It also covers how host candidates
 * are gathered, raised, validated and suppressed. Every agent made through agent() is recorded and
 * disconnected after each test, so an agent built by hand must be added to that list too. Most
 * tests parse the generated SDP back with SDPMessage and inspect its media descriptions and typed
 * attributes.
 */
package fm.icelink;

import static fm.icelink.Recorder.await;
import static fm.icelink.Recorder.create;
import static fm.icelink.Recorder.sdp;
import static org.junit.Assert.*;

import fm.NullableInteger;
import java.net.BindException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;

public class OfferAnswerTest
{
    /**
     * Agents to disconnect after the test, filled by agent() and by any agent built by hand.
     */
    private final List<Recorder> agents = new ArrayList<Recorder>();

    @After
    public void disconnect() throws Exception
    {
        // Runs after failing tests too, so every recorded agent gets a disconnect.
        for (Recorder r : agents)
        {
            r.agent.disconnect(new ICEDisconnectArgs("Test over."));
        }
    }

    private Recorder agent(ICEAgentRole role, ICEMediaStream... streams) throws Exception
    {
        Recorder r = Recorder.virtual(role, streams);
        agents.add(r);
        return r;
    }

    private static ICEMediaStream stream(String type, boolean dtls, EncryptionMode[] modes, ICEMediaFormat... formats) throws Exception
    {
        return new ICEMediaStream(new TransportAddress[0], formats, type, modes, dtls, 0);
    }

    private static ICEMediaStream video() throws Exception
    {
        return stream("video", false, new EncryptionMode[] { EncryptionMode.Null }, new ICEMediaFormat(100, "VP8", 90000, null));
    }

    private static ICEMediaFormat opus(int pt)
    {
        // Opus at 48000 Hz with encoding parameter "2". The payload type is a parameter so that
        // offer and answer can disagree on it.
        return new ICEMediaFormat(pt, "opus", 48000, "2");
    }

    private static String answer(Recorder r, String offer) throws Exception
    {
        // Accepting the offer first makes the following create produce the answer rather than an
        // offer.
        r.agent.accept(sdp(offer));
        return create(r);
    }

    private static SDPMediaDescription[] parse(String text) throws Exception
    {
        return SDPMessage.parse(text).getMediaDescriptions();
    }

    private static <T> List<T> attrs(SDPMediaDescription md, Class<T> c)
    {
        // Keeps the attributes of the given class in their SDP order, for example every rtpmap
        // line of one media section.
        return Arrays.stream(md.getMediaAttributes()).filter(c::isInstance).map(c::cast).collect(Collectors.toList());
    }

    private static List<Integer> payloadTypes(SDPMediaDescription md)
    {
        // Payload types in rtpmap order, so the assertions also check the order in which formats
        // are written.
        return attrs(md, SDPRtpMapAttribute.class).stream().map(SDPRtpMapAttribute::getPayloadType).collect(Collectors.toList());
    }

    // Offerer: audio opus+PCMU with SDES Default+Aes128Weak, video VP8; answerer: audio opus (other payload type) with Aes128Weak only.
    private Recorder[] mixed() throws Exception
    {
        return new Recorder[] {
                agent(ICEAgentRole.Controlling, stream("audio", false, new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak },
                        opus(111), new ICEMediaFormat(0, "PCMU", 8000, null)), video()),
                agent(ICEAgentRole.Controlled, stream("audio", false, new EncryptionMode[] { EncryptionMode.Aes128Weak }, opus(96))) };
    }

    @Test // create raises OnInit (whose changes reach the offer), then OnSuccess with one m= line per stream, then OnComplete; only once
    public void createBuildsOfferAfterInit() throws Exception
    {
        ICEMediaStream audio = Recorder.audio(EncryptionMode.Default, false);
        Recorder r = agent(ICEAgentRole.Controlling, audio, video());
        List<String> events = new ArrayList<String>();
        // OnInit runs inside create before the SDP is written, so the PCMA format added here
        // appears as payload type 8 after PCMU's 0.
        r.agent.addOnInit(e -> {
            events.add("init");
            audio.addMediaFormat(new ICEMediaFormat(8, "PCMA", 8000, null));
        });
        String[] offer = new String[1];
        ICECreateArgs args = new ICECreateArgs();
        args.setOnSuccess(e -> {
            events.add("success");
            offer[0] = e.getOfferAnswer().getSdpMessage();
        });
        args.setOnComplete(e -> events.add("complete"));
        // All handlers have run when create returns, which is why the event list can be checked
        // right after the call.
        r.agent.create(args);
        assertEquals(Arrays.asList("init", "success", "complete"), events);
        SDPMediaDescription[] md = parse(offer[0]);
        assertEquals(2, md.length);
        assertEquals("audio", md[0].getMedia().getMediaType());
        assertEquals(Arrays.asList(0, 8), payloadTypes(md[0]));
        // For the Default mode, the first crypto attribute names the SHA1_80 suite.
        assertEquals(SDPCryptoSuite.getAESCM128HMACSHA180(), attrs(md[0], SDPCryptoAttribute.class).get(0).getCryptoSuite());
        assertEquals("video", md[1].getMedia().getMediaType());
        assertEquals(Arrays.asList(100), payloadTypes(md[1]));
        // A second create on the same agent throws rather than building a new offer.
        assertEquals("Create has already been invoked.", assertThrows(Exception.class, () -> r.agent.create(new ICECreateArgs())).getMessage());
    }

    @Test // the answer keeps shared formats with the offer's payload types, one shared suite with the offer's tag, port 0 for unmatched streams; DTLS on both sides gives only a fingerprint
    public void answerNegotiatesOffer() throws Exception
    {
        Recorder[] p = mixed();
        // Retags the offer's SHA1_32 line from 1 to 7, so the test can show the answer echoes the
        // offer's tag rather than numbering its own.
        String offer = create(p[0]).replace("a=crypto:1 AES_CM_128_HMAC_SHA1_32", "a=crypto:7 AES_CM_128_HMAC_SHA1_32");
        SDPMediaDescription[] md = parse(answer(p[1], offer));
        assertEquals(2, md.length);
        // Audio is matched, so it keeps a real port and uses opus under the offer's payload type
        // 111, not the answerer's 96. PCMU, which the answerer lacks, is dropped.
        assertNotEquals(0, md[0].getMedia().getTransportPort());
        assertEquals(Arrays.asList(111), payloadTypes(md[0]));
        List<SDPCryptoAttribute> crypto = attrs(md[0], SDPCryptoAttribute.class);
        // Only Aes128Weak is shared, so exactly one crypto line, with the SHA1_32 suite, remains.
        assertEquals(1, crypto.size());
        assertEquals(SDPCryptoSuite.getAESCM128HMACSHA132(), crypto.get(0).getCryptoSuite());
        assertEquals(7, crypto.get(0).getTag());
        assertEquals("video", md[1].getMedia().getMediaType());
        // The answerer has no video, so the video section stays in place with port 0.
        assertEquals(0, md[1].getMedia().getTransportPort());

        Recorder offerer = agent(ICEAgentRole.Controlling, Recorder.audio(EncryptionMode.Default, true));
        String dtlsOffer = create(offerer);
        // A DTLS offer carries both a fingerprint and a crypto line, while a DTLS answer carries
        // the fingerprint alone.
        assertEquals(1, attrs(parse(dtlsOffer)[0], SDPFingerprintAttribute.class).size());
        assertEquals(1, attrs(parse(dtlsOffer)[0], SDPCryptoAttribute.class).size());
        md = parse(answer(agent(ICEAgentRole.Controlled, Recorder.audio(EncryptionMode.Default, true)), dtlsOffer));
        assertEquals(1, attrs(md[0], SDPFingerprintAttribute.class).size());
        assertEquals(0, attrs(md[0], SDPCryptoAttribute.class).size());
    }

    @Test // accepting the answer trims the offerer's streams; an answer with another stream count fails
    public void acceptAnswerTrimsStreams() throws Exception
    {
        Recorder[] p = mixed();
        String answer = answer(p[1], create(p[0]));
        // Accepting the answer cuts the offerer's audio stream down to the agreed mode, crypto
        // line and format, and disables the refused video stream.
        p[0].agent.accept(sdp(answer));
        ICEMediaStream[] s = p[0].agent.getMediaStreams();
        assertEquals(Arrays.asList(EncryptionMode.Aes128Weak), Arrays.asList(s[0].getEncryptionModes()));
        assertEquals(1, s[0].getCryptoAttributes().length);
        assertEquals(1, s[0].getMediaFormats().length);
        assertEquals("opus", s[0].getMediaFormats()[0].getEncodingName());
        assertFalse(s[0].getDisabled());
        assertTrue(s[1].getDisabled());

        Recorder single = agent(ICEAgentRole.Controlling, Recorder.audio(EncryptionMode.Aes128Weak, false));
        // single creates a one-stream offer first, so the two-stream answer is checked against it.
        create(single);
        // The mismatch is reported through OnFailure rather than thrown, and the future waits up
        // to five seconds for it.
        CompletableFuture<Exception> failure = new CompletableFuture<Exception>();
        ICEAcceptArgs args = sdp(answer);
        args.setOnFailure(e -> failure.complete(e.getException()));
        single.agent.accept(args);
        assertEquals("Answer contained an unexpected number of media streams.", failure.get(5, TimeUnit.SECONDS).getMessage());
    }

    @Test // host candidates on the virtual adapter raised per stream with index and SDP line; early mode writes them into the offer instead
    public void gatheringRaisesHostCandidates() throws Exception
    {
        Recorder offerer = agent(ICEAgentRole.Controlling, Recorder.audio(EncryptionMode.Null, false), video());
        Recorder answerer = agent(ICEAgentRole.Controlled, Recorder.audio(EncryptionMode.Null, false), video());
        answer(answerer, create(offerer));
        // Waits up to three seconds for one host candidate per stream.
        await("candidates not raised", 3, () -> answerer.candidates.size() >= 2);
        String ip = answerer.agent.getVirtualAdapters()[0].getIPAddress();
        List<Integer> indexes = new ArrayList<Integer>();
        for (Candidate c : answerer.candidates)
        {
            // The order in which candidates are raised is not fixed, so the indexes are sorted
            // before being compared with 0 and 1.
            indexes.add(c.getSdpMediaIndex().getValue());
            SDPCandidateAttribute a = (SDPCandidateAttribute)SDPAttribute.parse(c.getSdpCandidateAttribute());
            assertEquals("host", a.getCandidateType());
            assertEquals(ip, a.getConnectionAddress());
            assertEquals(1, a.getComponentId());
            assertTrue(a.getPort() > 0);
        }
        assertEquals(Arrays.asList(0, 1), indexes.stream().sorted().collect(Collectors.toList()));

        Recorder early = agent(ICEAgentRole.Controlling, Recorder.audio(EncryptionMode.Null, false));
        // Early mode with a timeout of 300 writes gathered candidates into the offer itself, so
        // none are raised as events.
        early.agent.setEarlyCandidates(true);
        early.agent.setEarlyCandidatesTimeout(300);
        List<SDPCandidateAttribute> inOffer = attrs(parse(create(early))[0], SDPCandidateAttribute.class);
        assertEquals(1, inOffer.size());
        assertEquals(early.agent.getVirtualAdapters()[0].getIPAddress(), inOffer.get(0).getConnectionAddress());
        assertTrue(early.candidates.isEmpty());

        // Every even port of a real range taken: gathering gives up on that address instead of drawing forever.
        List<DatagramSocket> taken = new ArrayList<DatagramSocket>();
        int min = 40000;
        // Binds min, min+2 and min+4. If any is busy, the BindException ends the try, the window
        // is freed and shifted by 6 (40006–40010, then 40012–40016) until all three bind.
        while (taken.size() < 3)
        {
            taken.forEach(DatagramSocket::close);
            taken.clear();
            min += 6;
            try
            {
                for (int port = min; port <= min + 4; port += 2)
                {
                    taken.add(new DatagramSocket(port));
                }
            }
            catch (BindException ex) { }
        }
        ICEMediaStream busyStream = Recorder.audio(EncryptionMode.Null, false);
        // Limits this stream to that window, whose even ports are all held by taken.
        busyStream._rtpPortMin = min;
        busyStream._rtpPortMax = min + 4;
        // Built directly rather than through Recorder.virtual, so it is added to agents by hand
        // for cleanup.
        Recorder busy = new Recorder(new ICEAgent(ICEAgentRole.Controlled, null, new ICEMediaStream[] { busyStream }, null, null, null));
        agents.add(busy);
        String offer = create(agent(ICEAgentRole.Controlling, Recorder.audio(EncryptionMode.Null, false)));
        // Runs answer off the test thread with a five-second limit, so gathering that never gives
        // up fails with a timeout instead of hanging. A checked exception is rethrown unchecked
        // and surfaces from get.
        CompletableFuture.runAsync(() -> {
            try
            {
                answer(busy, offer);
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }).get(5, TimeUnit.SECONDS);
        // The ports are freed only after gathering has ended, and no candidate was raised for the
        // blocked address.
        taken.forEach(DatagramSocket::close);
        assertTrue(busy.candidates.isEmpty());
    }

    @Test // addRemoteCandidate rejects a missing or bad index, non-UDP and component != 1, and pairs a good line
    public void addRemoteCandidateValidates() throws Exception
    {
        Recorder offerer = agent(ICEAgentRole.Controlling, Recorder.audio(EncryptionMode.Null, false));
        Recorder answerer = agent(ICEAgentRole.Controlled, Recorder.audio(EncryptionMode.Null, false));
        answer(answerer, create(offerer));
        await("no candidate raised", 3, () -> !answerer.candidates.isEmpty());
        // Each line uses its own port, 5000 to 5003, so the lookups below show which lines were
        // stored. Refused are: no index, index 1 when there is one stream, tcp, and component 2.
        // Only the last line is accepted.
        assertFalse(answerer.agent.addRemoteCandidate(candidate(null, "candidate:1 1 udp 2130706431 10.9.9.9 5000 typ host")));
        assertFalse(answerer.agent.addRemoteCandidate(candidate(1, "candidate:1 1 udp 2130706431 10.9.9.9 5000 typ host")));
        assertFalse(answerer.agent.addRemoteCandidate(candidate(0, "candidate:1 1 tcp 2130706431 10.9.9.9 5001 typ host")));
        assertFalse(answerer.agent.addRemoteCandidate(candidate(0, "candidate:1 2 udp 2130706431 10.9.9.9 5002 typ host")));
        assertTrue(answerer.agent.addRemoteCandidate(candidate(0, "candidate:1 1 udp 2130706431 10.9.9.9 5003 typ host")));
        ICECheckList list = answerer.agent.getMediaStreams()[0].getCheckList();
        assertNull(list.findMatchingRemoteCandidate("10.9.9.9", 5000));
        assertNull(list.findMatchingRemoteCandidate("10.9.9.9", 5001));
        assertNull(list.findMatchingRemoteCandidate("10.9.9.9", 5002));
        // The accepted line is stored as a host candidate on stream 0's check list.
        assertTrue(list.findMatchingRemoteCandidate("10.9.9.9", 5003) instanceof ICEHostCandidate);
    }

    private static Candidate candidate(Integer index, String line)
    {
        Candidate c = new Candidate();
        // A null index becomes an empty NullableInteger, meaning the candidate has no media index.
        c.setSdpMediaIndex(index == null ? new NullableInteger() : new NullableInteger(index));
        c.setSdpCandidateAttribute(line);
        return c;
    }

    @Test // suppressed host candidates are gathered but neither raised nor written into an early offer
    public void suppressPrivateCandidates() throws Exception
    {
        Recorder offerer = agent(ICEAgentRole.Controlling, Recorder.audio(EncryptionMode.Null, false));
        Recorder answerer = agent(ICEAgentRole.Controlled, Recorder.audio(EncryptionMode.Null, false));
        // Set before accept, so it applies to the gathering done for the answer.
        answerer.agent.setSuppressPrivateCandidates(true);
        answer(answerer, create(offerer));
        ICEComponent component = answerer.agent.getMediaStreams()[0].getComponent();
        assertEquals(1, component.getHostCandidates().length);
        assertTrue(answerer.candidates.isEmpty());

        Recorder early = agent(ICEAgentRole.Controlling, Recorder.audio(EncryptionMode.Null, false));
        early.agent.setSuppressPrivateCandidates(true);
        early.agent.setEarlyCandidates(true);
        early.agent.setEarlyCandidatesTimeout(300);
        // With suppression on, even early mode writes no candidate lines into the offer.
        assertTrue(attrs(parse(create(early))[0], SDPCandidateAttribute.class).isEmpty());
    }
}
