/*
 * Runs two ICE agents against each other in one process and prints what each of them sees. main
 * parses the arguments, builds both agents with streams from audioStream and registers printing
 * handlers on each. It then calls link, which wires trickle in both directions and drives the
 * offer/answer exchange through nested create and accept callbacks. Two latches, each counted down
 * once per agent, let main wait first for both agents to be up and later for both to be down.
 * Between the two waits the controlling agent sends the payloads and one RTCP PLI, then
 * disconnects.
 */
package fm.icelink;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two agents in one process, one controlling and one controlled, each with one audio stream. The
 * offer, the answer and the trickled candidates are handed across as a caller's signalling would.
 * Once both are up, the controlling agent sends one RTP packet per payload word and an RTCP PLI,
 * then disconnects.
 *
 * Options: --encryption dtls|sdes|none (default dtls), --server host:port, --user, --realm,
 * --password (a STUN/TURN server and its long-term credentials), --relay-only (the controlling
 * agent keeps its host and server reflexive candidates out, so the link runs through the relay).
 * Every other argument is a payload.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String encryption = "dtls";
        TransportAddress[] servers = new TransportAddress[0];
        String user = null, realm = null, password = null;
        boolean relayOnly = false;
        ArrayList<String> payloads = new ArrayList<String>();

        // Every option except --relay-only consumes the following argument through ++i, so it must
        // be followed by a value. Any word that matches no case becomes a payload, in the order
        // given.
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--encryption": encryption = args[++i]; break;
                case "--server":
                    // Splits host:port on ':' and replaces the whole server list, so when --server
                    // is repeated only the last one is used.
                    String[] server = args[++i].split(":");
                    servers = new TransportAddress[] { new TransportAddress(server[0], Integer.parseInt(server[1])) };
                    break;
                case "--user": user = args[++i]; break;
                case "--realm": realm = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--relay-only": relayOnly = true; break;
                default: payloads.add(args[i]);
            }
        }

        // Both agents get the same server list and credentials, but each gets its own stream from
        // a separate audioStream call.
        ICEAgent controlling = new ICEAgent(ICEAgentRole.Controlling, servers,
                new ICEMediaStream[] { audioStream(servers, encryption) }, user, realm, password);
        ICEAgent controlled = new ICEAgent(ICEAgentRole.Controlled, servers,
                new ICEMediaStream[] { audioStream(servers, encryption) }, user, realm, password);
        // With --relay-only both suppressions are switched on for the controlling agent only; the
        // controlled agent still gathers all of its candidates.
        controlling.setSuppressPrivateCandidates(relayOnly);
        controlling.setSuppressPublicCandidates(relayOnly);

        // Each latch starts at 2, one count per agent, so await returns true only after both
        // agents have raised the event.
        CountDownLatch up = new CountDownLatch(2);
        CountDownLatch down = new CountDownLatch(2);
        for (ICEAgent agent : new ICEAgent[] { controlling, controlled })
        {
            // The enhanced for gives a fresh agent and name on each pass, so every handler prints
            // for the agent it was registered on.
            String name = (agent == controlling) ? "controlling" : "controlled";
            agent.addOnUp(e -> {
                // Index 0 is the only stream, because each agent was built with a one-element
                // stream array.
                System.out.println(name + " up over " + agent.getMediaStreams()[0].getActiveCandidatePair());
                up.countDown();
            });
            agent.addOnDown(e -> {
                System.out.println(name + " down: " + e.getReason());
                down.countDown();
            });
            agent.addOnReceiveRTP(e -> System.out.println(name + " received RTP '" + new String(e.getPacket().getPayload())
                    + "' as " + e.getMediaFormat().getEncodingName() + "/" + e.getMediaFormat().getClockRate()));
            agent.addOnReceiveRTCP(e -> {
                for (RTCPPacket packet : e.getPackets())
                {
                    System.out.println(name + " received RTCP " + packet.getClass().getSimpleName());
                }
            });
        }

        link(controlling, controlled);
        // Waits at most 30 seconds. On timeout the process exits with status 1 without
        // disconnecting either agent.
        if (!up.await(30, TimeUnit.SECONDS))
        {
            System.out.println("The agents did not come up.");
            System.exit(1);
        }

        // The timestamp grows by 160 per packet, which is 20 ms at PCMU's 8000 Hz. The compound
        // assignment runs before the send, so payloads a, b and c carry 160, 320 and 480.
        long timestamp = 0;
        for (String payload : payloads)
        {
            RTPPacket packet = new RTPPacket(payload.getBytes());
            packet.setTimestamp(timestamp += 160);
            controlling.sendRTP((byte)0, packet);
        }
        // The pauses give the controlled agent time to receive and print the RTP before the RTCP
        // goes out, and the RTCP before the disconnect.
        Thread.sleep(500);
        controlling.sendRTCP((byte)0, new RTCPPacket[] { new RTCPPliPacket(0) });
        Thread.sleep(500);

        controlling.disconnect(new ICEDisconnectArgs("Example finished."));
        // The result of await is not checked: after at most 10 seconds the process exits with
        // status 0 whether or not both agents reported down.
        down.await(10, TimeUnit.SECONDS);
        System.exit(0);
    }

    /**
     * One audio stream carrying PCMU, secured with DTLS-SRTP, SDES-SRTP or not at all.
     */
    static ICEMediaStream audioStream(TransportAddress[] servers, String encryption) throws Exception
    {
        // Only "none" turns encryption off, and only "dtls" sets the DTLS flag. So "sdes", and any
        // other unrecognised value, gives Default encryption without DTLS.
        EncryptionMode mode = encryption.equals("none") ? EncryptionMode.Null : EncryptionMode.Default;
        // A single format is offered: payload type 0, PCMU at 8000 Hz.
        return new ICEMediaStream(servers, new ICEMediaFormat[] { new ICEMediaFormat(0, "PCMU", 8000, null) }, "audio",
                new EncryptionMode[] { mode }, encryption.equals("dtls"), 0);
    }

    /**
     * The signalling: the offerer's offer goes to the answerer, the answer comes back, and every
     * candidate each agent raises goes to the other.
     */
    static void link(ICEAgent offerer, ICEAgent answerer) throws Exception
    {
        // Both trickle handlers are added before the offer is created, so any candidate raised
        // from then on reaches the peer.
        trickle(offerer, answerer);
        trickle(answerer, offerer);

        ICECreateArgs offerArgs = new ICECreateArgs();
        // The answer is created only inside the offer's success callback, after the answerer has
        // accepted the offer. The offerer accepts the answer inside the answer's callback, which
        // keeps the order offer, accept, answer, accept.
        offerArgs.setOnSuccess(offer -> {
            try
            {
                answerer.accept(new ICEAcceptArgs(offer.getOfferAnswer()));
                ICECreateArgs answerArgs = new ICECreateArgs();
                answerArgs.setOnSuccess(answer -> {
                    try
                    {
                        offerer.accept(new ICEAcceptArgs(answer.getOfferAnswer()));
                    }
                    catch (Exception ex)
                    {
                        // A failure in accepting the answer is rethrown unchecked from inside the
                        // callback.
                        throw new RuntimeException(ex);
                    }
                });
                answerer.create(answerArgs);
            }
            catch (Exception ex)
            {
                // A failure in accepting the offer or creating the answer is rethrown unchecked
                // from inside the callback.
                throw new RuntimeException(ex);
            }
        });
        offerer.create(offerArgs);
    }

    static void trickle(ICEAgent from, ICEAgent to)
    {
        // Covers one direction only, which is why link calls it twice. Each candidate is forwarded
        // as soon as it is raised, with no buffering, and a failure to add it is rethrown from the
        // handler.
        from.addOnCandidate(e -> {
            try
            {
                to.addRemoteCandidate(e.getCandidate());
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        });
    }
}
