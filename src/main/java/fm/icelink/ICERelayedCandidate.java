/*
 * Every TURN request goes through send, which builds a Refresh or a CreatePermission with the
 * username, realm, nonce and a long-term integrity key, sends it to the server over the host
 * candidate's message broker, and passes the response, or null, to a callback. refresh,
 * createPermission and deallocate only choose the request and react to that callback. The
 * credentials and nonce are shared state, so a stale-nonce failure updates them for all later
 * requests. The full constructor links the candidate back to its host candidate.
 */
package fm.icelink;

import fm.CallbackState;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * A TURN allocation. The local form keeps the allocation alive (refresh), opens permissions and
 * releases it, with long-term credentials; its host candidate's socket carries the TURN traffic.
 * The remote form (from SDP) is only an address.
 */
class ICERelayedCandidate extends ICECandidate
{
    private TransportAddress _mappedAddress;
    private TransportAddress _serverAddress;
    private int _lifetime;
    private String _username;
    private String _realm;
    private String _password;
    private String _nonce;
    private long _lastRefresh;

    public ICERelayedCandidate(String ipAddress, int port, ICEComponent component)
    {
        super(ipAddress, port, component);
        // A relayed candidate is its own base, so the inherited getRelatedAddress would give null;
        // the override returns the mapped address instead.
        setBaseCandidate(this);
    }

    public ICERelayedCandidate(String ipAddress, int port, ICEComponent component, ICEHostCandidate hostCandidate,
            TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String username,
            String realm, String password, String nonce)
    {
        this(ipAddress, port, component);
        setHostCandidate(hostCandidate);
        // With a type preference of 0 only the host's local preference and the component ID count:
        // local preference L and component 1 give L*256 + 255, which is below any candidate with a
        // type preference above 0.
        setPriority(_typePreference, hostCandidate.getLocalPreference());
        _mappedAddress = mappedAddress;
        _serverAddress = serverAddress;
        _lifetime = lifetime;
        _username = username;
        _realm = realm;
        _password = password;
        _nonce = nonce;
        // The refresh clock starts at allocation time.
        _lastRefresh = System.currentTimeMillis();
        hostCandidate.setRelayedCandidate(this);
    }

    @Override
    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    @Override
    public String getType()
    {
        return "relay";
    }

    @Override
    protected TransportAddress getRelatedAddress()
    {
        return _mappedAddress;
    }

    /**
     * Sends a Refresh once half of the lifetime has passed since the allocation or the last
     * refresh; true when it sent one. A failed refresh is tried again on the next call.
     */
    public boolean refresh() throws Exception
    {
        final long last;
        synchronized (this)
        {
            long now = System.currentTimeMillis();
            // _lifetime is in seconds, so half of it in milliseconds is _lifetime*500; for 600 s a
            // refresh goes out once 300000 ms have passed. A lifetime of 0, as set by deallocate,
            // stops refreshing.
            if (_lifetime <= 0 || now - _lastRefresh < _lifetime * 500L)
            {
                return false;
            }
            // The time is moved forward under the lock before sending, so concurrent callers do
            // not both send; the old value is kept so that a failure can roll it back.
            last = _lastRefresh;
            _lastRefresh = now;
        }
        send(null, _lifetime, true, new SingleAction<STUNMessage>() {
            public void invoke(STUNMessage response)
            {
                if (response == null)
                {
                    // Restoring the previous time makes the refresh due again on the next call.
                    _lastRefresh = last;
                }
                else if (response.getLifetime() != null && _lifetime > 0)
                {
                    // The server may grant a different lifetime, and that sets the next interval;
                    // the _lifetime test leaves a lifetime zeroed by deallocate in the meantime at
                    // 0.
                    _lifetime = response.getLifetime().getLifetime();
                }
            }
        });
        return true;
    }

    public void createPermission(final ICECreatePermissionArgs args) throws Exception
    {
        // A lifetime of 0 is passed but unused, because only a Refresh carries a lifetime.
        send(args.getPeerAddress(), 0, true, new SingleAction<STUNMessage>() {
            public void invoke(STUNMessage response)
            {
                if (response != null && args.getOnSuccess() != null)
                {
                    ICECreatePermissionSuccessArgs e = new ICECreatePermissionSuccessArgs();
                    e.setDynamicProperties(args.getDynamicProperties());
                    args.getOnSuccess().invoke(e);
                }
            }
        });
    }

    /**
     * Releases the allocation (Refresh with lifetime 0), then runs state whatever the outcome.
     */
    public void deallocate(final CallbackState state) throws Exception
    {
        // Zeroing the lifetime first stops refresh from sending while the release is in progress.
        _lifetime = 0;
        send(null, 0, true, new SingleAction<STUNMessage>() {
            public void invoke(STUNMessage response)
            {
                if (state != null)
                {
                    state.execute();
                }
            }
        });
    }

    /**
     * Sends a CreatePermission for peer, or a Refresh with the lifetime when peer is null, with
     * the long-term credentials. A stale nonce is retried once with the new nonce. done gets the
     * response, or null on failure.
     */
    private void send(final TransportAddress peer, final int lifetime, final boolean retry,
            final SingleAction<STUNMessage> done) throws Exception
    {
        STUNMessage request;
        if (peer == null)
        {
            request = new STUNRefreshRequest();
            // A lifetime of 0 here asks the server to release the allocation.
            request.setLifetime(new STUNLifetimeAttribute(lifetime));
        }
        else
        {
            request = new STUNCreatePermissionRequest();
            // The XOR peer address is encoded with this request's transaction ID, so it is built
            // after the request.
            request.setXorPeerAddress(new STUNXorPeerAddressAttribute(peer.getIPAddress(), peer.getPort(), request.getTransactionId()));
        }
        request.setUsername(new STUNUsernameAttribute(_username));
        request.setRealm(new STUNRealmAttribute(_realm));
        request.setNonce(new STUNNonceAttribute(_nonce));
        // The key comes from the username, realm and password and is rebuilt on each send, so it
        // picks up a realm changed by a stale-nonce reply.
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(_username, _realm, _password)));

        ICESendRequestArgs args = new ICESendRequestArgs(request, getServerAddress());
        // TURN requests get three attempts, fewer than the six used for connectivity checks.
        args.setMaxAttempts(3);
        args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
            public void invoke(ICESendRequestSuccessArgs e)
            {
                done.invoke(e.getResponse());
            }
        });
        args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
            public void invoke(ICESendRequestFailureArgs e)
            {
                try
                {
                    // retry is true on the first try and false on the resend, so a second stale
                    // nonce in a row ends in failure.
                    if (retry && e.getException() instanceof STUNStaleNonceException)
                    {
                        STUNStaleNonceException stale = (STUNStaleNonceException)e.getException();
                        if (stale.getNonce() != null)
                        {
                            _nonce = stale.getNonce().getValue();
                        }
                        if (stale.getRealm() != null)
                        {
                            _realm = stale.getRealm().getValue();
                        }
                        send(peer, lifetime, false, done);
                        return;
                    }
                    // Any failure other than a first stale nonce is logged and reported to done as
                    // null.
                    Log.warn(StringExtensions.format("TURN request from {0} to {1} failed. {2}", ICERelayedCandidate.this,
                            getServerAddress(), e.getException().getMessage()));
                }
                catch (Exception ex)
                {
                    // If the resend itself throws, done still gets null below.
                    Log.warn("Could not send TURN request.", ex);
                }
                done.invoke(null);
            }
        });
        ((ICEHostCandidate)getHostCandidate()).getMessageBroker().sendRequest(args);
    }

    /**
     * Relayed candidates take a type preference of 0, the lowest value, so they rank below every
     * other candidate type.
     */
    private static byte _typePreference = 0;
}
