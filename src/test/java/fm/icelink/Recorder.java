/*
 * Builds ICE agents for the tests and turns their callbacks into latches and queues that a test
 * thread can wait on. The constructor attaches every handler, so a Recorder must exist before its
 * agent is linked or creates an offer. virtual places the agent on its own virtual adapter, and
 * linkUp joins two recorders and waits for both up events. create turns the callback result of
 * create into a blocking call, and await polls any condition until a deadline.
 */
package fm.icelink;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: builds agents (on virtual adapters unless told otherwise) and records what each
 * raises. Agents are joined with Example.link, as the example joins them.
 */
class Recorder
{
    /**
     * Shared by every test in the JVM, so each virtual agent gets a different address; it starts
     * at 1, so the first address handed out is 10.0.0.2.
     */
    private static final AtomicInteger nextAddress = new AtomicInteger(1);

    final ICEAgent agent;
    /**
     * Counted down on the first up event; later up events change nothing.
     */
    final CountDownLatch up = new CountDownLatch(1);
    /**
     * Each down reason is queued, so awaitDown consumes one reason per call and a second call can
     * show that no further down was raised.
     */
    final LinkedBlockingQueue<String> downs = new LinkedBlockingQueue<String>();
    final LinkedBlockingQueue<ICEAgentReceiveRTPArgs> rtp = new LinkedBlockingQueue<ICEAgentReceiveRTPArgs>();
    final LinkedBlockingQueue<RTCPPacket[]> rtcp = new LinkedBlockingQueue<RTCPPacket[]>();
    /**
     * Synchronized because events arrive on agent threads; iterating it, as with stream(), still
     * needs a lock on the list.
     */
    final List<Candidate> candidates = Collections.synchronizedList(new ArrayList<Candidate>());

    Recorder(ICEAgent agent)
    {
        this.agent = agent;
        // Handlers go on before the agent is used, so no event raised while linking or creating is
        // missed.
        agent.addOnUp(e -> up.countDown());
        agent.addOnDown(e -> downs.add(e.getReason()));
        agent.addOnReceiveRTP(rtp::add);
        agent.addOnReceiveRTCP(e -> rtcp.add(e.getPackets()));
        agent.addOnCandidate(e -> candidates.add(e.getCandidate()));
    }

    /**
     * An agent on a fresh virtual adapter, with no servers.
     */
    static Recorder virtual(ICEAgentRole role, ICEMediaStream... streams) throws Exception
    {
        ICEAgent agent = new ICEAgent(role, null, streams, null, null, null);
        int n = nextAddress.getAndIncrement();
        agent.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("10.0." + (n / 250) + "." + (n % 250 + 1)) });
        return new Recorder(agent);
    }

    static ICEMediaStream audio(EncryptionMode mode, boolean dtls) throws Exception
    {
        return new ICEMediaStream(new TransportAddress[0], new ICEMediaFormat[] { new ICEMediaFormat(0, "PCMU", 8000, null) },
                "audio", new EncryptionMode[] { mode }, dtls, 0);
    }

    boolean awaitUp() throws InterruptedException
    {
        // Returns false after 20 seconds instead of throwing, so callers choose the failure
        // message.
        return up.await(20, TimeUnit.SECONDS);
    }

    String awaitDown(int seconds) throws InterruptedException
    {
        // Null when no reason arrives in time.
        return downs.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * Links two agents over the virtual network and waits until both are up.
     */
    static void linkUp(Recorder offerer, Recorder answerer) throws Exception
    {
        Example.link(offerer.agent, answerer.agent);
        // The answerer is only waited on once the offerer is up; on failure the message prints
        // both down queues, showing whether either side gave a reason.
        if (!offerer.awaitUp() || !answerer.awaitUp())
        {
            throw new AssertionError("agents did not come up: " + offerer.downs + " " + answerer.downs);
        }
    }

    /**
     * The SDP that create gives the agent of r, once it succeeds; its failure is thrown.
     */
    static String create(Recorder r) throws Exception
    {
        CompletableFuture<String> sdp = new CompletableFuture<String>();
        ICECreateArgs args = new ICECreateArgs();
        args.setOnSuccess(e -> sdp.complete(e.getOfferAnswer().getSdpMessage()));
        args.setOnFailure(e -> sdp.completeExceptionally(e.getException()));
        r.agent.create(args);
        // A failure raised by the agent arrives wrapped in an ExecutionException; no result within
        // 5 seconds gives a TimeoutException.
        return sdp.get(5, TimeUnit.SECONDS);
    }

    static ICEAcceptArgs sdp(String text)
    {
        // Wraps raw SDP text as the OfferAnswer that an accept call takes.
        OfferAnswer o = new OfferAnswer();
        o.setSdpMessage(text);
        return new ICEAcceptArgs(o);
    }

    static void await(String what, int seconds, BooleanSupplier condition) throws Exception
    {
        // Long arithmetic keeps the deadline from overflowing for large timeouts. The condition is
        // tested before the deadline, so one already true passes even with zero seconds; otherwise
        // it is polled every 50 ms and the assertion fails with what once time is up.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean())
        {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
