/*
 * Pairs one local and one remote ICE candidate of a component and keeps the pair usable once it is
 * in use. Besides the check bookkeeping (state, validity, nomination, priority), startKeepAlive
 * starts a background loop that sends a freshly built STUN binding request every second through
 * the local host candidate's message broker. The success and failure callbacks of those requests
 * track how long failures have lasted and raise onDead or onLive on each change between dead and
 * live. When the local candidate is relayed, a second loop refreshes the relay and renews the
 * permission for the remote candidate every 15 seconds. startKeepAlive and stopKeepAlive serialise
 * on _keepAliveLock, while the dead/live state has its own lock.
 */
package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;
import fm.Delegate;
import fm.Global;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.Date;
import java.util.Objects;

class ICECandidatePair
{
    private boolean _keepAliveActive = false;
    private ManagedThread _keepAliveThread;
    private ManagedThread _refreshThread;
    /**
     * Milliseconds slept between binding requests in keepAliveLoop.
     */
    private int _keepAliveInterval = 1000;
    /**
     * Milliseconds slept between passes of refreshLoop.
     */
    private int _refreshInterval = 15000;
    /**
     * Milliseconds a run of keep-alive failures may last before the pair is declared dead;
     * keepAliveFailure compares it against millisecond timestamps.
     */
    private int _keepAliveTimeout = 15000;
    private Object _keepAliveLock = new Object();
    private boolean _refreshActive = false;
    /**
     * In this class the flag only picks which debug message keepAliveLoop logs; delayKeepAlive
     * clears it and every send sets it back to true.
     */
    private boolean _needsKeepAlive = true;
    private Object _keepAliveFailuresLock = new Object();
    /**
     * Millisecond time of the first failure in the current run of failures, or 0 when nothing has
     * failed since the last success.
     */
    private long _keepAliveFailureTimestamp = 0;
    /**
     * Set once a failure run exceeds _keepAliveTimeout and cleared by the next success; both
     * changes happen under _keepAliveFailuresLock, so each change raises its event once.
     */
    private boolean _dead = false;
    /**
     * When the permission for the remote candidate on the relay lapses; refreshLoop renews it once
     * less than a minute remains.
     */
    private Date _permissionExpires = new Date();

    /**
     * Handlers are joined with Delegate.combine; onDead is raised from keepAliveFailure and onLive
     * from keepAliveSuccess, each only when the dead flag actually flips.
     */
    public void addOnDead(SingleAction<ICECandidatePair> value)
    {
        _onDead = (SingleAction<ICECandidatePair>)Delegate.combine(_onDead, value);
    }
    
    public void addOnLive(SingleAction<ICECandidatePair> value)
    {
        _onLive = (SingleAction<ICECandidatePair>)Delegate.combine(_onLive, value);
    }

    /**
     * Builds the check sent by keepAliveLoop: USERNAME is the peer's username, a colon and the
     * local username; ICE-CONTROLLING or ICE-CONTROLLED carries the agent's tie-breaker by role;
     * PRIORITY is computed as for a peer-reflexive candidate; MESSAGE-INTEGRITY uses a short-term
     * key from the peer's password; FINGERPRINT comes last. Role and credentials are read on each
     * call, so a role change shows up in the next request.
     */
    public STUNBindingRequest createBindingRequest() throws Exception
    {
        STUNBindingRequest bindingRequest = new STUNBindingRequest();

        // Username
        bindingRequest.setUsername(new STUNUsernameAttribute(StringExtensions.format("{0}:{1}",
                getComponent().getMediaStream().getPeerUsername(),
                getComponent().getMediaStream().getUsername())));

        // Role
        ICEAgentRole role = getComponent().getMediaStream().getAgent().getRole();
        // A null role is treated as controlled. The controlling side adds USE-CANDIDATE to every
        // request built here, so each keep-alive check also nominates the pair.
        if (role != null && role.equals(ICEAgentRole.Controlling))
        {
            bindingRequest.setIceControlling(new STUNIceControllingAttribute(
                    getComponent().getMediaStream().getAgent().getTieBreaker()));
            bindingRequest.setUseCandidate(new STUNUseCandidateAttribute());
        }
        else
        {
            bindingRequest.setIceControlled(new STUNIceControlledAttribute(
                    getComponent().getMediaStream().getAgent().getTieBreaker()));
        }

        // Priority
        // Throws ClassCastException unless the local candidate's host candidate is an
        // ICEHostCandidate.
        ICEHostCandidate hostCandidate = (ICEHostCandidate)getLocalCandidate().getHostCandidate();
        // The local preference comes from the host candidate even when the local candidate is
        // relayed or reflexive; it is combined with the peer-reflexive type preference 110 and the
        // local component id.
        int localPreference = hostCandidate.getLocalPreference();
        int componentId = getLocalCandidate().getComponent().getId();
        long priority = ICECandidate.calculatePriority(_peerReflexiveTypePreference,
                localPreference, componentId);
        bindingRequest.setPriority(new STUNPriorityAttribute(priority));

        // Message integrity
        bindingRequest.setMessageIntegrity(new STUNMessageIntegrityAttribute(
                STUN.createShortTermKey(getComponent().getMediaStream().getPeerPassword())));

        // Fingerprint
        bindingRequest.setFingerprint(new STUNFingerprintAttribute());
        
        // Return.
        return bindingRequest;
    }

    /**
     * Runs when a permission request from refreshLoop succeeds. Expiry moves to 300 seconds from
     * now, so with the one-minute margin and the 15-second loop the next renewal goes out roughly
     * 240 to 255 seconds later.
     */
    private void createPermissionSuccess(ICECreatePermissionSuccessArgs e)
    {
        _permissionExpires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), 300.0);
    }

    public void delayKeepAlive()
    {
        synchronized (_keepAliveLock)
        {
            _needsKeepAlive = false;
        }
    }

    /**
     * Two pairs are equal when both their local and their remote candidates are equal by the
     * candidates' own equals; hashCode hashes the same two candidates so the two stay consistent.
     * When tryCast yields null the result is false.
     */
    @Override
    public boolean equals(Object obj)
    {
        ICECandidatePair pair = (ICECandidatePair)Global.tryCast(obj, ICECandidatePair.class);

        if (pair == null)
        {
            return false;
        }
        else
        {
            return (pair.getLocalCandidate().equals(getLocalCandidate()) &&
                    pair.getRemoteCandidate().equals(getRemoteCandidate()));
        }
    }

    public ICEComponent getComponent()
    {
        return _component;
    }
    private ICEComponent _component;

    /**
     * The pair foundation is the local foundation followed directly by the remote one, with no
     * separator.
     */
    public String getFoundation() throws Exception
    {
        return StringExtensions.concat(getLocalCandidate().getFoundation(), getRemoteCandidate().getFoundation());
    }

    public ICECandidate getLocalCandidate()
    {
        return _localCandidate;
    }
    private ICECandidate _localCandidate;

    public boolean getNominated()
    {
        return _nominated;
    }
    private boolean _nominated;

    public long getPriority()
    {
        return _priority;
    }
    private long _priority;

    public ICECandidate getRemoteCandidate()
    {
        return _remoteCandidate;
    }
    private ICECandidate _remoteCandidate;

    public ICECandidatePairState getState()
    {
        return _state;
    }
    private ICECandidatePairState _state;

    public boolean getUseCandidateReceived()
    {
        return _useCandidateReceived;
    }
    private boolean _useCandidateReceived;

    public boolean getValid()
    {
        return _valid;
    }
    private boolean _valid;

    public ICECandidatePair getValidPair()
    {
        return _validPair;
    }
    private ICECandidatePair _validPair;

    @Override
    public int hashCode()
    {
        return Objects.hash(getLocalCandidate(), getRemoteCandidate());
    }

    /**
     * Starting the permission expiry at the current time puts it inside the one-minute margin, so
     * the first refreshLoop pass of a relayed pair requests a permission at once.
     */
    public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate, ICEComponent component)
    {
        _permissionExpires = DateExtensions.getUtcNow();
        setLocalCandidate(localCandidate);
        setRemoteCandidate(remoteCandidate);
        setComponent(component);
    }

    /**
     * Failure callback of each keep-alive request. The first failure starts the clock; a later
     * failure more than _keepAliveTimeout after it marks the pair dead. Example: first failure at
     * 1000 ms and the next at 16500 ms give 15500 > 15000, so onDead fires; a failure at 15900 ms
     * gives 14900 and the pair stays live. Once dead, further failures change nothing until a
     * success.
     */
    private void keepAliveFailure(ICESendRequestFailureArgs e)
    {
        boolean raise = false;
        synchronized (_keepAliveFailuresLock)
        {
            if (!_dead)
            {
                // Ticks divided by 10000 give milliseconds, the unit of _keepAliveTimeout;
                // refreshLoop likewise counts 10,000,000 ticks per second.
                long now = DateExtensions.getTicks(DateExtensions.getUtcNow()) / 10000;
                if (_keepAliveFailureTimestamp == 0)
                {
                    _keepAliveFailureTimestamp = now;
                }
                else if (now - _keepAliveFailureTimestamp > _keepAliveTimeout)
                {
                    raise = true;
                    _dead = true;
                }
            }
        }
        // The handler runs after the lock is released, and the delegate is copied into a local
        // first so a concurrent removeOnDead cannot null it between the check and the call.
        if (raise)
        {
            SingleAction<ICECandidatePair> onDead = _onDead;
            if (onDead != null)
                onDead.invoke(this);
        }
    }

    /**
     * Runs on the keep-alive thread until stopKeepAlive clears _keepAliveActive. The flag is read
     * only at the top of each pass, so a stop takes effect after the current send and up to one
     * 1000 ms sleep later.
     */
    private void keepAliveLoop(ManagedThread thread) throws Exception
    {
        while (_keepAliveActive)
        {
            thread.loopBegin();

            // Create the binding request.
            STUNBindingRequest bindingRequest = createBindingRequest();

            // Log the action.
            if (Log.getIsDebugEnabled())
            {
                if (_needsKeepAlive)
                {
                    Log.debugFormat("Keeping {0} alive for {1} stream.", new String[] { toString(),
                            getComponent().getMediaStream().getSdpMediaType() });
                }
                else
                {
                    Log.debugFormat("Sending binding request using {0} for {1} stream.", new String[] { toString(),
                            getComponent().getMediaStream().getSdpMediaType() });
                }
            }

            // Send the request.
            ICESendRequestArgs sendRequestArgs =
                    new ICESendRequestArgs(bindingRequest, getRemoteCandidate());
            // For a relayed local candidate the request carries its TURN server address as relay;
            // for any other candidate type the relay is left null.
            TransportAddress turnRelay = null;
            if (getLocalCandidate() instanceof ICERelayedCandidate)
            {
                turnRelay = ((ICERelayedCandidate)getLocalCandidate()).getServerAddress();
            }
            sendRequestArgs.setTurnRelay(turnRelay);
            // Each request gets up to 3 attempts; its outcome reaches keepAliveSuccess or
            // keepAliveFailure through these callbacks rather than through this loop.
            sendRequestArgs.setMaxAttempts(3);
            sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
                public void invoke(ICESendRequestSuccessArgs e) {
                    keepAliveSuccess(e);
                }
            });
            sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
                public void invoke(ICESendRequestFailureArgs e) {
                    keepAliveFailure(e);
                }
            });
            ((ICEHostCandidate)getLocalCandidate().getHostCandidate()).getMessageBroker().sendRequest(sendRequestArgs);
            _needsKeepAlive = true;

            ManagedThread.sleep(_keepAliveInterval);

            thread.loopEnd();
        }
    }

    /**
     * Any success ends the current failure run, so the 15000 ms window restarts at the next
     * failure. If the pair was dead it becomes live and onLive fires once, outside the lock and
     * through a local copy of the delegate.
     */
    private void keepAliveSuccess(ICESendRequestSuccessArgs e)
    {
        boolean raise = false;
        synchronized (_keepAliveFailuresLock)
        {
            _keepAliveFailureTimestamp = 0;
            if (_dead)
            {
                raise = true;
                _dead = false;
            }
        }
        if (raise)
        {
            SingleAction<ICECandidatePair> onLive = _onLive;
            if (onLive != null)
                onLive.invoke(this);
        }
    }

    /**
     * Runs only for relayed local candidates, every 15000 ms until stopKeepAlive clears
     * _refreshActive; the cast relies on startKeepAlive having checked the candidate type.
     */
    private void refreshLoop(ManagedThread thread) throws Exception
    {
        ICERelayedCandidate relayedCandidate;

        while (_refreshActive)
        {
            thread.loopBegin();

            // Refresh the relayed candidate.
            relayedCandidate = (ICERelayedCandidate)getLocalCandidate();
            // The refresh itself is attempted on every pass; the debug message is logged only when
            // refresh reports true.
            if (relayedCandidate.refresh())
            {
                // Log the action.
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Refreshing {0} for {1} stream.", new String[] { getLocalCandidate().toString(),
                            getComponent().getMediaStream().getSdpMediaType() });
                }
            }

            // Extend the permission for the remote candidate if it expires within a minute.
            if (DateExtensions.getTicks(DateExtensions.getUtcNow()) > DateExtensions.getTicks(_permissionExpires) -
                    ((1000 * 1000 * 10) * 60) * 1)
            {
                // The margin is 10,000,000 ticks per second times 60, one minute. Until a
                // permission success moves _permissionExpires, every pass sends another request.
                // Example: a permission granted at T expires at T+300 s, so the first pass after
                // T+240 s renews it.
                ICECreatePermissionArgs createPermissionArgs = new ICECreatePermissionArgs(getRemoteCandidate());
                createPermissionArgs.setOnSuccess(new SingleAction<ICECreatePermissionSuccessArgs>() {
                    public void invoke(ICECreatePermissionSuccessArgs e) {
                        try {
                            createPermissionSuccess(e);
                        } catch (Exception ex) {

                        }
                    }
                });
                relayedCandidate.createPermission(createPermissionArgs);
                
                // Log the action.
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Extending {0} | {1} permission for {2} stream.", new String[] {
                            getLocalCandidate().toString(), getRemoteCandidate().toString(),
                            getComponent().getMediaStream().getSdpMediaType() });
                }
            }

            // The sleep comes after the work, so the first refresh and permission request happen
            // as soon as the thread starts.
            ManagedThread.sleep(_refreshInterval);

            thread.loopEnd();
        }
    }

    public void removeOnDead(SingleAction<ICECandidatePair> value)
    {
        _onDead = (SingleAction<ICECandidatePair>)Delegate.remove(_onDead, value);
    }
    
    public void removeOnLive(SingleAction<ICECandidatePair> value)
    {
        _onLive = (SingleAction<ICECandidatePair>)Delegate.remove(_onLive, value);
    }
    private SingleAction<ICECandidatePair> _onDead;
    private SingleAction<ICECandidatePair> _onLive;

    private void setComponent(ICEComponent value)
    {
        _component = value;
    }

    public void setLocalCandidate(ICECandidate value)
    {
        _localCandidate = value;
    }

    public void setNominated(boolean value)
    {
        _nominated = value;
    }

    public void setPriority(long value)
    {
        _priority = value;
    }

    /**
     * Computes the pair priority from the two candidate priorities: G is the controlling side's
     * candidate and D the controlled side's, so G is the local candidate only when this agent
     * controls. A null role counts as controlled.
     */
    public void setPriority(ICEAgentRole role)
    {
        long g;
        long d;

        if (role != null && role.equals(ICEAgentRole.Controlling))
        {
            g = getLocalCandidate().getPriority();
            d = getRemoteCandidate().getPriority();
        }
        else
        {
            g = getRemoteCandidate().getPriority();
            d = getLocalCandidate().getPriority();
        }

        // 2L << 31 is 2^32, so the result is 2^32*min(G,D) + 2*max(G,D) + (G > D ? 1 : 0).
        // Example: G = 5, D = 3 gives 12884901888 + 10 + 1 = 12884901899; with G = 3, D = 5 it is
        // 12884901888 + 10 + 0 = 12884901898.
        long priority = ((((2L << 31) * fm.Math.min(g, d)) + (fm.Math.max(g, d) * 2)) + ((g > d) ? 1 : 0));

        setPriority(priority);
    }

    public void setRemoteCandidate(ICECandidate value)
    {
        _remoteCandidate = value;
    }

    public void setState(ICECandidatePairState value)
    {
        _state = value;
    }

    public void setUseCandidateReceived(boolean value)
    {
        _useCandidateReceived = value;
    }

    public void setValid(boolean value)
    {
        _valid = value;
    }

    public void setValidPair(ICECandidatePair value)
    {
        _validPair = value;
    }

    /**
     * Idempotent while running: each thread is created only when its field is null, and both
     * checks run under _keepAliveLock. Both are background threads, and an exception thrown inside
     * either loop ends that loop without any report.
     */
    public void startKeepAlive() throws Exception
    {
        synchronized (_keepAliveLock)
        {
            // Only a relayed local candidate gets the refresh thread.
            if (getLocalCandidate() instanceof ICERelayedCandidate && _refreshThread == null)
            {
                _refreshActive = true;
                _refreshThread = new ManagedThread(new SingleAction<ManagedThread>() {
                    public void invoke(ManagedThread thread) {
                        try {
                            refreshLoop(thread);
                        } catch (Exception ex) {

                        }
                    }
                });
                _refreshThread.setIsBackground(true);
                _refreshThread.start();
            }

            if (_keepAliveThread == null)
            {
                _keepAliveActive = true;
                _keepAliveThread = new ManagedThread(new SingleAction<ManagedThread>() {
                    public void invoke(ManagedThread thread) {
                        try {
                            keepAliveLoop(thread);
                        } catch (Exception ex) {

                        }
                    }
                });
                _keepAliveThread.setIsBackground(true);
                _keepAliveThread.start();
            }
        }
    }

    /**
     * Clears the run flags and drops the thread references without joining, so each loop ends at
     * its next check, up to one sleep later. For a relayed pair the callback state is passed to
     * deallocate on the relayed candidate; otherwise it is executed here directly, and a null
     * callback state is skipped on that path.
     */
    public void stopKeepAlive(CallbackState callbackState) throws Exception
    {
        synchronized (_keepAliveLock)
        {
            if (_keepAliveThread != null)
            {
                _keepAliveActive = false;
                _keepAliveThread = null;
            }

            if (_refreshThread != null)
            {
                _refreshActive = false;
                _refreshThread = null;

                ICERelayedCandidate relayedCandidate = (ICERelayedCandidate)getLocalCandidate();
                relayedCandidate.deallocate(callbackState);
            }
            else
            {
                if (callbackState != null)
                {
                    callbackState.execute();
                }
            }
        }
    }

    /**
     * If formatting the two candidates throws, falls back to address:port for each side, joined by
     * " | ".
     */
    @Override
    public String toString()
    {
        try
        {
            return StringExtensions.format("{0} | {1}",
                    getLocalCandidate(), getRemoteCandidate());
        }
        catch (Exception ex)
        {
            return StringExtensions.format("{0}:{1} | {2}:{3}", new Object[] {
                    getLocalCandidate().getIPAddress(), IntegerExtensions.toString(getLocalCandidate().getPort()),
                    getRemoteCandidate().getIPAddress(), IntegerExtensions.toString(getRemoteCandidate().getPort()) });
        }
    }
    /**
     * Type preference used for the PRIORITY attribute in createBindingRequest, whatever the local
     * candidate's own type.
     */
    private static byte _peerReflexiveTypePreference = 110;
}
