/*
 * Runs agents against a real coturn process over UDP on one host. startServer launches coturn once
 * for the class, with long-term credentials matching agent(). A reader thread waits for the
 * server's listener and copies all of its output into log, where tests look for server-side
 * evidence such as a 401 challenge or a released allocation. Each test builds recorders, may
 * suppress candidate kinds and links them, then checks which candidates were raised, which pair
 * was chosen, how the link went down and how long server retries took.
 */
package fm.icelink;

import static fm.icelink.Recorder.await;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * STUN and TURN over real UDP against a coturn started here, at turn.host:turn.port.
 */
public class TurnTest
{
    static final String HOST = System.getProperty("turn.host", "127.0.0.1");
    static final TransportAddress COTURN = new TransportAddress(HOST, Integer.getInteger("turn.port", 34780));
    /**
     * A StringBuffer because the reader thread appends while test threads read it; relayOnlyLink
     * clears it first so its searches see only its own lines.
     */
    static final StringBuffer log = new StringBuffer();
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // No config file (-n); long-term credentials for user tturn, password tsecret, realm
        // turn.test, which agent() passes. Loopback peers are allowed because every agent runs on
        // this host, and relays use ports 50000 to 50200. TLS, DTLS and the CLI are off, and the
        // log goes to stdout, merged with stderr so one reader drains both.
        server = new ProcessBuilder("turnserver", "-n", "-v", "--listening-ip=" + HOST, "--relay-ip=" + HOST,
                "--listening-port=" + COTURN.getPort(), "--min-port=50000", "--max-port=50200", "--lt-cred-mech",
                "--user=tturn:tsecret", "--realm=turn.test", "--allow-loopback-peers", "--no-tls", "--no-dtls", "--no-cli",
                "--log-file=stdout", "--simple-log").redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        // The reader keeps draining output after startup, so the server never blocks on a full
        // pipe. The loop's update step appends each line only after the check, so the ready line
        // is logged too. The exception thrown when the stream closes on destroy is ignored, and
        // daemon status keeps the thread from holding the JVM open.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream())))
            {
                for (String line; (line = r.readLine()) != null; log.append(line).append('\n'))
                {
                    if (line.contains("UDP listener opened"))
                    {
                        ready.countDown();
                    }
                }
            }
            catch (Exception ex) { }
        });
        reader.setDaemon(true);
        reader.start();
        // Fails after 10 seconds, printing everything logged so far, if the listener line never
        // appears.
        assertTrue("coturn did not start: " + log, ready.await(10, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.destroy();
        // Waits for the process to exit before the class finishes.
        server.waitFor();
    }

    static Recorder agent(ICEAgentRole role, TransportAddress... servers) throws Exception
    {
        // The credentials tturn, turn.test and tsecret match the coturn user and realm; with no
        // servers given, the agent gets an empty array and its stream is built from it too.
        return new Recorder(new ICEAgent(role, servers, new ICEMediaStream[] { Example.audioStream(servers, "dtls") },
                "tturn", "turn.test", "tsecret"));
    }

    static boolean raised(Recorder r, String type)
    {
        // Streaming a synchronized list is not locked by the list itself, so the lock is taken
        // here while agent threads may still add candidates.
        synchronized (r.candidates)
        {
            // Matches the candidate type token, e.g. typ srflx or typ relay, in the raised SDP
            // line.
            return r.candidates.stream().anyMatch(c -> c.getSdpCandidateAttribute().contains("typ " + type));
        }
    }

    static void close(Recorder r) throws Exception
    {
        r.agent.disconnect(new ICEDisconnectArgs("Test finished."));
        // Any down reason within 10 seconds counts; its wording is not checked.
        assertNotNull(r.awaitDown(10));
    }

    // STUN bind gives a server reflexive candidate; a server that never answers is retried, then the next one is used.
    @Test
    public void serverReflexiveFromNextServer() throws Exception
    {
        // The socket is bound but never read, so this server never answers; the try closes it once
        // the test ends.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName(HOST)))
        {
            // The silent server is listed before coturn, so a server reflexive candidate can only
            // come from coturn after the agent gives up on the first.
            Recorder a = agent(ICEAgentRole.Controlling, new TransportAddress(HOST, silent.getLocalPort()), COTURN);
            Recorder b = agent(ICEAgentRole.Controlled);
            b.agent.setSuppressPrivateCandidates(true); // no pairs: the link stays down while the servers are tried
            long start = System.currentTimeMillis();
            Example.link(a.agent, b.agent);
            await("no server reflexive candidate", 40, () -> raised(a, "srflx"));
            // More than 20 seconds from link to candidate shows the silent server was retried
            // before coturn was used; the await above allows up to 40.
            assertTrue("the silent server was not retried", System.currentTimeMillis() - start > 20000);
            close(a);
            close(b);
        }
    }

    // Relay-only link through a TURN allocation (401 challenge), media both ways, allocation released on disconnect.
    @Test
    public void relayOnlyLink() throws Exception
    {
        // Clears earlier output so the 401 and release lines searched for below come from this
        // test.
        log.setLength(0);
        Recorder a = agent(ICEAgentRole.Controlling, COTURN);
        Recorder b = agent(ICEAgentRole.Controlled, COTURN);
        a.agent.setSuppressPrivateCandidates(true);
        // With private and public candidates off, a can only raise relayed candidates, so the link
        // must run through a TURN allocation.
        a.agent.setSuppressPublicCandidates(true);
        Recorder.linkUp(a, b);
        assertTrue(a.agent.getMediaStreams()[0].getActiveCandidatePair().getLocalCandidate() instanceof ICERelayedCandidate);
        assertTrue(a.candidates.stream().allMatch(c -> c.getSdpCandidateAttribute().contains("typ relay")));
        // sendRTP returns a positive number once a packet is sent; poll gives null after 5
        // seconds, which then fails on getPacket.
        assertTrue(a.agent.sendRTP((byte)0, new RTPPacket("to".getBytes())) > 0);
        assertEquals("to", new String(b.rtp.poll(5, TimeUnit.SECONDS).getPacket().getPayload()));
        assertTrue(b.agent.sendRTP((byte)0, new RTPPacket("fro".getBytes())) > 0);
        assertEquals("fro", new String(a.rtp.poll(5, TimeUnit.SECONDS).getPacket().getPayload()));
        // coturn logs a 401 when it challenges the first allocation, which shows the agent retried
        // with credentials.
        assertTrue(log.toString().contains("error 401"));
        // The disconnect checks below start only once the check list has finished.
        await("no final processing", 5, () -> a.agent.getMediaStreams()[0].getCheckList().getState() == ICECheckListState.Completed);
        // A second disconnect while the allocation is being released (coturn paused) is refused, and the first still completes.
        LinkedBlockingQueue<ICEDisconnectCompleteArgs> done = new LinkedBlockingQueue<ICEDisconnectCompleteArgs>();
        ICEDisconnectArgs first = new ICEDisconnectArgs("Test finished.");
        first.setOnComplete(done::add);
        ICEDisconnectArgs second = new ICEDisconnectArgs("Again.");
        second.setOnComplete(done::add);
        // SIGSTOP freezes coturn so the first disconnect's allocation release cannot finish,
        // keeping it running when the second call arrives; SIGCONT then lets it complete. The kill
        // command and Process.pid tie this test to a Unix host.
        new ProcessBuilder("kill", "-STOP", Long.toString(server.pid())).start().waitFor();
        a.agent.disconnect(first);
        a.agent.disconnect(second);
        new ProcessBuilder("kill", "-CONT", Long.toString(server.pid())).start().waitFor();
        // The refused second call completes first, with an exception; the first completes
        // afterwards with its reason and no exception.
        assertEquals("Disconnect operation is currently running.", done.poll(5, TimeUnit.SECONDS).getException().getMessage());
        ICEDisconnectCompleteArgs completed = done.poll(10, TimeUnit.SECONDS);
        assertEquals("Test finished.", completed.getReason());
        assertNull(completed.getException());
        assertEquals("Test finished.", a.awaitDown(1));
        // Exactly one down event for a: a second poll finds nothing within a second.
        assertNull(a.awaitDown(1));
        // b learns of the disconnect from the remote side and goes down with the same reason.
        assertEquals("Test finished.", b.awaitDown(10));
        // A refresh with lifetime 0 deletes a TURN allocation, so this log line shows that a
        // released it.
        await("allocation not released", 5, () -> log.toString().contains("username=<tturn>, lifetime=0"));
    }

    // A link over a server reflexive candidate is closed by the licence check after 30 s.
    @Test
    public void communityLimit() throws Exception
    {
        // a may use coturn for a server reflexive candidate but raises neither private nor relayed
        // ones; b has no server.
        Recorder a = agent(ICEAgentRole.Controlling, COTURN);
        Recorder b = agent(ICEAgentRole.Controlled);
        a.agent.setSuppressPrivateCandidates(true);
        a.agent.setSuppressRelayCandidates(true);
        Recorder.linkUp(a, b);
        // b's chosen pair reaches a through the server reflexive address, which is the kind of
        // link the licence check closes.
        assertTrue(b.agent.getMediaStreams()[0].getActiveCandidatePair().getRemoteCandidate() instanceof ICEServerReflexiveCandidate);
        // Forty seconds leaves room beyond the limit; b's reason must start with the licence text,
        // and a must go down as well.
        String reason = b.awaitDown(40);
        assertNotNull("not closed", reason);
        assertTrue(reason, reason.startsWith("The Community edition is limited to links on the local subnet."));
        assertNotNull(a.awaitDown(10));
    }

    // Suppressed relayed / server reflexive candidates are never raised; the other kind still is.
    @Test
    public void suppressRelayAndPublic() throws Exception
    {
        Recorder a = agent(ICEAgentRole.Controlling, COTURN);
        Recorder b = agent(ICEAgentRole.Controlled, COTURN);
        // a drops relayed candidates and b drops public ones; each must still raise the other kind
        // from coturn.
        a.agent.setSuppressRelayCandidates(true);
        b.agent.setSuppressPublicCandidates(true);
        Recorder.linkUp(a, b);
        // Every host candidate of a still gets a relayed candidate, so suppression stops the
        // candidate from being raised, not the allocation.
        await("no candidates from the server", 10, () -> raised(a, "srflx") && raised(b, "relay") && java.util.Arrays.stream(
                a.agent.getMediaStreams()[0].getComponent().getHostCandidates()).allMatch(h -> h.getRelayedCandidate() != null));
        close(a);
        // Checked after close, so any late candidate has had the whole life of the link to appear.
        assertFalse(raised(a, "relay"));
        assertFalse(raised(b, "srflx"));
    }
}
