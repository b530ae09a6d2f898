/*
 * Runs checks on a background ManagedThread that loops until stop clears the volatile flag. Each
 * pass marks the lists of disabled streams Completed, takes one Waiting pair from the agent, marks
 * it InProgress and hands it to check, which sends asynchronously through the host candidate's
 * message broker. The broker's callbacks run checkSuccess or checkFailure, which update pair and
 * list state and then call the agent's concludeProcessing, so results arrive on the broker's
 * thread rather than this loop's. Exceptions in a pass or a callback are logged, and the loop goes
 * on.
 */
package fm.icelink;

import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs the connectivity checks: every Ta (20 ms) it takes the agent's next Waiting pair and sends
 * its binding request. The outcome marks the pair, fills the valid list, nominates, and lets the
 * agent try to conclude.
 */
class ICECheckThread
{
    private ICEAgent _agent;
    private volatile boolean _running;

    public ICECheckThread(ICEAgent agent)
    {
        _agent = agent;
    }

    public void start()
    {
        // The flag is set before the thread starts so that the first loop test sees true.
        _running = true;
        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() {
            public void invoke(ManagedThread thread) {
                loop(thread);
            }
        });
        thread.setIsBackground(true);
        thread.start();
    }

    public void stop()
    {
        _running = false;
    }

    private void loop(ManagedThread thread)
    {
        // stop ends the loop only at the next test; checks already sent still report through their
        // callbacks.
        while (_running)
        {
            thread.loopBegin();
            try
            {
                // A disabled stream has nothing to check; its list must not hold up completion.
                for (ICEMediaStream mediaStream : _agent.getMediaStreams())
                {
                    if (mediaStream.getDisabled() && mediaStream.getCheckList().getState() == ICECheckListState.Running)
                    {
                        mediaStream.getCheckList().setState(ICECheckListState.Completed);
                    }
                }

                ICECandidatePair pair = _agent.getWaitingCandidatePair();
                if (pair != null)
                {
                    // The pair leaves the Waiting state before its request goes out.
                    pair.setState(ICECandidatePairState.InProgress);
                    check(pair);
                }
            }
            catch (Exception ex)
            {
                Log.error("Could not run connectivity check.", ex);
            }
            // The fixed 20 ms sleep runs after every pass, including one with no waiting pair or
            // one that threw, so at most one new check starts per pass.
            ManagedThread.sleep(20);
            thread.loopEnd();
        }
    }

    /**
     * A relayed local candidate sends through its TURN server, after a permission for the peer.
     */
    private void check(final ICECandidatePair pair) throws Exception
    {
        final ICESendRequestArgs args = new ICESendRequestArgs(pair.createBindingRequest(), pair.getRemoteCandidate());
        // The binding request is allowed six attempts before onFailure runs.
        args.setMaxAttempts(6);
        args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
            public void invoke(ICESendRequestSuccessArgs e) {
                try {
                    checkSuccess(pair, e);
                } catch (Exception ex) {
                    Log.error("Could not process connectivity check response.", ex);
                }
            }
        });
        args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
            public void invoke(ICESendRequestFailureArgs e) {
                try {
                    checkFailure(pair);
                } catch (Exception ex) {
                    Log.error("Could not process connectivity check failure.", ex);
                }
            }
        });

        // The check is sent with the message broker of the local candidate's host candidate,
        // including for a relayed candidate.
        final ICEMessageBroker broker = ((ICEHostCandidate)pair.getLocalCandidate().getHostCandidate()).getMessageBroker();
        if (pair.getLocalCandidate() instanceof ICERelayedCandidate)
        {
            ICERelayedCandidate relayedCandidate = (ICERelayedCandidate)pair.getLocalCandidate();
            // For a relayed candidate the TURN server address is set as the relay, and the check
            // is sent only from the permission's success callback, so it goes out after the server
            // accepts a permission for the remote address.
            args.setTurnRelay(relayedCandidate.getServerAddress());
            ICECreatePermissionArgs permissionArgs = new ICECreatePermissionArgs(pair.getRemoteCandidate());
            permissionArgs.setOnSuccess(new SingleAction<ICECreatePermissionSuccessArgs>() {
                public void invoke(ICECreatePermissionSuccessArgs e) {
                    try {
                        broker.sendRequest(args);
                    } catch (Exception ex) {
                        Log.error("Could not send connectivity check.", ex);
                    }
                }
            });
            relayedCandidate.createPermission(permissionArgs);
        }
        else
        {
            broker.sendRequest(args);
        }
    }

    private void checkSuccess(ICECandidatePair pair, ICESendRequestSuccessArgs e) throws Exception
    {
        ICEComponent component = pair.getComponent();
        ICEMediaStream mediaStream = component.getMediaStream();

        // The mapped address names the local candidate of the valid pair.
        ICECandidate local = pair.getLocalCandidate();
        STUNXorMappedAddressAttribute mapped = e.getResponse().getXorMappedAddress();
        // Relayed local candidates are never replaced, and a response without a mapped address
        // leaves the local candidate unchanged.
        if (!(local instanceof ICERelayedCandidate) && mapped != null)
        {
            // The request's PRIORITY value becomes the priority of any new peer reflexive
            // candidate.
            local = findLocalCandidate(component, (ICEHostCandidate)local.getHostCandidate(),
                    new TransportAddress(mapped.getIPAddress(), mapped.getPort()), e.getRequest().getPriority().getPriority());
        }
        ICECandidatePair validPair = pair;
        // If the mapped address is the pair's own local candidate, the checked pair is itself
        // valid; otherwise a new Succeeded pair is built, and an equal pair already in the valid
        // list is reused so that nomination marks that existing object.
        if (!local.equals(pair.getLocalCandidate()))
        {
            validPair = new ICECandidatePair(local, pair.getRemoteCandidate(), component);
            validPair.setPriority(_agent.getRole());
            validPair.setState(ICECandidatePairState.Succeeded);
            for (ICECandidatePair existing : mediaStream.getValidList().getCandidatePairs())
            {
                if (existing.equals(validPair))
                {
                    validPair = existing;
                }
            }
        }
        mediaStream.getValidList().addCandidatePair(validPair);
        // The valid pair is set before the state, since a peer's USE-CANDIDATE reads it once the
        // pair has succeeded.
        pair.setValidPair(validPair);
        pair.setState(ICECandidatePairState.Succeeded);

        // The controlling agent nominates every pair that succeeds; the controlled agent does so
        // only if the peer has already sent USE-CANDIDATE for this pair.
        if (_agent.getRole() == ICEAgentRole.Controlling || pair.getUseCandidateReceived())
        {
            validPair.setNominated(true);
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Nominated {0} for {1} stream.", new String[] { validPair.toString(), mediaStream.getSdpMediaType() });
            }
        }
        // DTLS is started on every success that leaves a nominated pair on a stream that uses it.
        if (validPair.getNominated() && mediaStream.getUseDtls())
        {
            mediaStream.startDtls();
        }
        // Called after every success so the agent can judge completion from the updated lists.
        _agent.concludeProcessing();
    }

    /**
     * A kept local or host candidate, or the peer reflexive candidate already learned on the
     * host, with the mapped address; otherwise a new peer reflexive candidate whose priority is
     * the one the request carried.
     */
    private static ICECandidate findLocalCandidate(ICEComponent component, ICEHostCandidate hostCandidate, TransportAddress mapped, long priority) throws Exception
    {
        // The search covers the kept candidates, then all host candidates including suppressed
        // ones, then the host's peer reflexive candidate, and the first equal address wins.
        ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>(Arrays.asList(component.getCandidates()));
        candidates.addAll(Arrays.asList(component.getHostCandidates()));
        candidates.add(hostCandidate.getPeerReflexiveCandidate());
        for (ICECandidate candidate : candidates)
        {
            if (mapped.equals(candidate))
            {
                return candidate;
            }
        }
        ICEPeerReflexiveCandidate peerReflexiveCandidate = new ICEPeerReflexiveCandidate(mapped.getIPAddress(), mapped.getPort(), component, hostCandidate);
        peerReflexiveCandidate.setPriority(priority);
        // Storing it on the host, in place of any earlier one, lets a later check from that host
        // reuse it; it is not added to the component's candidate list.
        hostCandidate.setPeerReflexiveCandidate(peerReflexiveCandidate);
        if (Log.getIsDebugEnabled())
        {
            Log.debugFormat("Learned new local peer reflexive candidate {0} for {1} stream.", new String[] { peerReflexiveCandidate.toString(), component.getMediaStream().getSdpMediaType() });
        }
        return peerReflexiveCandidate;
    }

    /**
     * The check list fails once every one of its pairs has failed.
     */
    private void checkFailure(ICECandidatePair pair) throws Exception
    {
        pair.setState(ICECandidatePairState.Failed);
        ICECheckList checkList = pair.getComponent().getMediaStream().getCheckList();
        // Starts true and is cleared by any pair that is not Failed; the current pair was set
        // Failed first, so it counts.
        boolean failed = true;
        for (ICECandidatePair candidatePair : checkList.getCandidatePairs())
        {
            failed &= (candidatePair.getState() == ICECandidatePairState.Failed);
        }
        // A list that is already Completed or Failed is left as it is.
        if (failed && checkList.getState() == ICECheckListState.Running)
        {
            checkList.setState(ICECheckListState.Failed);
        }
        _agent.concludeProcessing();
    }
}
