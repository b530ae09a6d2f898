/*
 * Checks the SDP model against an offer the agent itself writes and against hand-made malformed
 * text. The first test builds a controlling agent with a DTLS audio stream and a non-DTLS video
 * stream and parses its early-candidates offer. It checks that the offer prints back identically
 * and that each media section carries the expected rtpmap, crypto, ICE credentials, fingerprint
 * and host candidates. It then ties every gathered candidate to exactly one candidate line, using
 * only to pick typed attributes out of a section.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class SDPTest
{
    // A real early-candidates offer parses back into the typed model and writes back unchanged.
    @Test
    public void offerParsesBack() throws Exception
    {
        ICEMediaStream audio = Recorder.audio(EncryptionMode.Default, true);
        ICEMediaStream video = new ICEMediaStream(new TransportAddress[0], new ICEMediaFormat[] { new ICEMediaFormat(96, "VP8", 90000, null) },
                "video", new EncryptionMode[] { EncryptionMode.Aes128Weak }, false, 1);
        Recorder r = Recorder.virtual(ICEAgentRole.Controlling, audio, video);
        r.agent.setEarlyCandidates(true);
        r.agent.setEarlyCandidatesTimeout(300);
        CompletableFuture<String> sdp = new CompletableFuture<String>();
        ICECreateArgs args = new ICECreateArgs();
        args.setOnSuccess(e -> sdp.complete(e.getOfferAnswer().getSdpMessage()));
        r.agent.create(args);
        String text = sdp.get(10, TimeUnit.SECONDS);

        SDPMessage message = SDPMessage.parse(text);
        // Parsing then printing must give the same text byte for byte, so any attribute the parser
        // drops or reorders fails here.
        assertEquals(text, message.toString());
        SDPMediaDescription[] md = message.getMediaDescriptions();
        assertEquals(2, md.length);
        // Both media lines use port 1 and RTP/SAVPF, although only the audio stream asked for
        // DTLS.
        String[] media = { "audio 1 RTP/SAVPF 0", "video 1 RTP/SAVPF 96" };
        String[][] formats = { { "0", "PCMU", "8000" }, { "96", "VP8", "90000" } };
        // Audio asked for EncryptionMode.Default and video for Aes128Weak; the expected suites
        // follow that order, and the first crypto line of each section is the one checked.
        String[] suites = { SDPCryptoSuite.getAESCM128HMACSHA180(), SDPCryptoSuite.getAESCM128HMACSHA132() };
        List<String> candidateLines = new ArrayList<String>();
        for (int i = 0; i < 2; i++)
        {
            assertEquals(media[i], md[i].getMedia().toString());
            SDPRtpMapAttribute map = only(md[i], SDPRtpMapAttribute.class).get(0);
            assertArrayEquals(formats[i], new String[] { "" + map.getPayloadType(), map.getEncodingName(), "" + map.getClockRate() });
            SDPCryptoAttribute crypto = only(md[i], SDPCryptoAttribute.class).get(0);
            assertEquals(suites[i], crypto.getCryptoSuite());
            // A 16-byte master key and a 14-byte master salt, the sizes SRTP uses with AES-CM-128.
            assertEquals(16, crypto.getKey().length);
            assertEquals(14, crypto.getSalt().length);
            // Both sections carry the audio stream's ufrag and password, so this offer uses one
            // set of ICE credentials for both streams.
            assertEquals(audio.getUsername(), only(md[i], SDPIceUfragAttribute.class).get(0).getUfrag());
            assertEquals(audio.getPassword(), only(md[i], SDPIcePasswordAttribute.class).get(0).getPassword());
            // Only the DTLS audio stream gets a fingerprint: one line in section 0, none in
            // section 1.
            assertEquals(i == 0 ? 1 : 0, only(md[i], SDPFingerprintAttribute.class).size());
            for (SDPCandidateAttribute c : only(md[i], SDPCandidateAttribute.class))
            {
                assertEquals("udp 1 host", c.getProtocol() + " " + c.getComponentId() + " " + c.getCandidateType());
                assertTrue(c.getPort() > 0 && c.getPriority() > 0 && c.getConnectionAddress().startsWith("10.0."));
                // The media index is part of the key, so an identical candidate line in the two
                // sections stays two separate entries.
                candidateLines.add(i + " " + c);
            }
        }
        SDPFingerprintAttribute fingerprint = only(md[0], SDPFingerprintAttribute.class).get(0);
        assertEquals("sha-256", fingerprint.getHashFunction());
        // Thirty-two colon-separated uppercase hex bytes, the length of a SHA-256 digest.
        assertTrue(fingerprint.getFingerprint().matches("[0-9A-F]{2}(:[0-9A-F]{2}){31}"));
        // Each gathered candidate's toCandidate line parses to the line written into the offer.
        assertEquals(2, candidateLines.size());
        // Two lines means one host candidate per stream on the single virtual adapter. Each
        // candidate removes its own line, and remove returns false for a line never written or
        // already taken, so the final isEmpty proves a one-to-one match.
        for (ICEMediaStream stream : new ICEMediaStream[] { audio, video })
        {
            for (ICECandidate candidate : stream.getComponent().getCandidates())
            {
                Candidate c = candidate.toCandidate();
                SDPAttribute a = SDPAttribute.parse(c.getSdpCandidateAttribute());
                assertTrue(a instanceof SDPCandidateAttribute);
                // getSdpMediaIndex must name the section the line was written into, since each key
                // built above starts with that index.
                assertTrue(candidateLines.remove(c.getSdpMediaIndex().getValue() + " " + a));
            }
        }
        assertTrue(candidateLines.isEmpty());
    }

    // Parser error paths: each malformed input is rejected.
    @Test
    public void malformedRejected() throws Exception
    {
        String head = "v=0\r\no=- 1 0 IN IP4 127.0.0.1\r\ns=x\r\nt=0 0\r\n";
        // In order: no v= line, an m= line with media only, a port that is not a number, a crypto
        // key whose inline value holds characters outside base64, and a candidate that ends after
        // its address.
        String[] bad = { "o=- 1 0 IN IP4 127.0.0.1\r\ns=x\r\n", head + "m=audio\r\n", head + "m=audio x RTP/AVPF 0\r\n",
                head + "m=audio 1 RTP/SAVPF 0\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:@@@@\r\n",
                head + "m=audio 1 RTP/AVPF 0\r\na=candidate:1 1 udp 2130706431 10.0.0.1\r\n" };
        for (String text : bad)
        {
            // The input itself is the assertion message, so a failure names the text that was
            // wrongly accepted.
            assertThrows(text, Exception.class, () -> SDPMessage.parse(text));
        }
    }

    /**
     * Keeps the section's attribute order; get(0) on an empty result throws, which fails the test
     * at the calling line when an attribute is missing.
     */
    private static <T> List<T> only(SDPMediaDescription md, Class<T> type)
    {
        List<T> list = new ArrayList<T>();
        for (SDPAttribute a : md.getMediaAttributes())
        {
            if (type.isInstance(a))
            {
                list.add(type.cast(a));
            }
        }
        return list;
    }
}
