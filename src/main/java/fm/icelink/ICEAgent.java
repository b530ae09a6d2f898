/*
 * Runs one side of an ICE session: it builds or answers the SDP media streams, gathers local
 * candidates, answers the peer's STUN binding requests, and brings the link up once every running
 * check list has a nominated pair and every DTLS handshake has finished. create and accept may be
 * called in either order; whichever runs second calls doICE, which reads the peer's credentials,
 * starts the check lists and check thread, and releases queued local candidates. _state moves from
 * Inactive to Running, then to Completing or Failed, then to Completed, and is guarded by
 * _stateLock. Peer RTP, RTCP and close events that arrive before Completing are queued and
 * replayed by concludeProcessing. Afterwards sendRTP and sendRTCP pick a stream through a
 * payload-type table.
 */
package fm.icelink;

import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;

/**
 * Extends Dynamic so that every event this agent raises carries the agent's dynamic properties.
 * Events tied to create, accept or disconnect carry the properties of their own args object
 * instead.
 */
class ICEAgent extends Dynamic {
    /**
     * Set once in the constructor. It sets candidate pair priority in raisePeerRequest, decides
     * whether USE-CANDIDATE is acted on, and is reported in the init and up events.
     */
    private ICEAgentRole _role;

    /**
     * Never null after construction, because the constructor substitutes an empty array.
     * gatherCandidates uses the first entry to choose the local address family.
     */
    private TransportAddress[] _serverAddresses;

    /**
     * When true, create gathers candidates itself and writes them into the SDP it hands back.
     * processCandidate then stores candidates instead of raising the candidate event, and
     * raiseLocalCandidate skips the peer-ready queue.
     */
    private boolean _earlyCandidates;

    boolean getEarlyCandidates() {
        return _earlyCandidates;
    }

    void setEarlyCandidates(boolean value) {
        _earlyCandidates = value;
    }

    /**
     * Passed straight to TimeoutTimer.start in gatherCandidatesEarly. When it fires, the
     * candidates stored so far are written into the SDP. Candidates found later are still added to
     * the list but never reach that SDP or the candidate event.
     */
    private int _earlyCandidatesTimeout;

    int getEarlyCandidatesTimeout() {
        return _earlyCandidatesTimeout;
    }

    void setEarlyCandidatesTimeout(int value) {
        _earlyCandidatesTimeout = value;
    }

    private boolean _suppressPrivateCandidates;

    public boolean getSuppressPrivateCandidates() {
        return _suppressPrivateCandidates;
    }

    public void setSuppressPrivateCandidates(boolean value) {
        _suppressPrivateCandidates = value;
    }

    private boolean _suppressPublicCandidates;

    public boolean getSuppressPublicCandidates() {
        return _suppressPublicCandidates;
    }

    public void setSuppressPublicCandidates(boolean value) {
        _suppressPublicCandidates = value;
    }

    private boolean _suppressRelayCandidates;

    public boolean getSuppressRelayCandidates() {
        return _suppressRelayCandidates;
    }

    public void setSuppressRelayCandidates(boolean value) {
        _suppressRelayCandidates = value;
    }

    private TimeoutTimer _earlyCandidatesTimer;

    /**
     * Filled by processCandidate while discovery runs and copied to an array by the early timeout.
     * Both sides hold _earlyCandidateResultsLock, since discovery and the timer can run on
     * different threads.
     */
    private ArrayList<ICECandidate> _earlyCandidateResults;

    private Object _earlyCandidateResultsLock;

    /**
     * Non-null once create has run; it is set only once, under _stateLock. A non-null value tells
     * accept that this side made the offer, and tells raiseCreate* which callbacks to use.
     */
    private ICECreateArgs _createArgs;

    /**
     * Random 64-bit value drawn in the constructor and exposed to package code through
     * getTieBreaker.
     */
    private long _tieBreaker;

    /**
     * When set, gatherCandidates builds its local addresses from these adapters and skips local
     * network discovery.
     */
    private VirtualAdapter[] _virtualAdapters;

    /**
     * Non-null once accept has run, and set only once under _stateLock. A non-null value tells
     * create to build an answer from _acceptMessage, and tells finishCreate to start ICE.
     */
    private ICEAcceptArgs _acceptArgs;

    /**
     * Holds the disconnect in progress. It is cleared by disconnectComplete, or by disconnect's
     * catch block when that call owns it. While it is set, any further disconnect is refused.
     */
    private ICEDisconnectArgs _disconnectArgs;

    /**
     * Created in the constructor. Started in gatherCandidates, handed to each enabled stream
     * there, and stopped by finalProcessing or disconnect.
     */
    private ICEKeepAlive _keepAlive;

    /**
     * Created in the constructor with a reference to this agent. Started by doICE once the check
     * lists are Running, and stopped by finalProcessing or disconnect.
     */
    private ICECheckThread _checkThread;

    /**
     * The same generated cname, username and password are applied to every stream, whether it
     * comes from the constructor or is built in processOfferedMediaStreams.
     */
    private String _generatedCname;

    private String _generatedUsername;

    private String _generatedPassword;

    public ICEAgentRole getRole() {
        return _role;
    }

    private void setRole(ICEAgentRole value) {
        _role = value;
    }

    public TransportAddress[] getServerAddresses() {
        return _serverAddresses;
    }

    private void setServerAddresses(TransportAddress[] value) {
        _serverAddresses = value;
    }

    /**
     * Empty until create (for an offer or an answer) or processOfferedMediaStreams fills it. A
     * stream's position in the list is the SDP m-line index that addRemoteCandidate and
     * performAddRemoteCandidate use.
     */
    private ArrayList<ICEMediaStream> _mediaStreams;

    /**
     * The streams passed to the constructor. An offer uses them as they are; an answer uses them
     * as templates that remote streams are matched against.
     */
    private ICEMediaStream[] _desiredMediaStreams;

    /**
     * One slot for each 7-bit RTP payload type, 0 through 127, filled by buildMediaStreamsByFormat
     * and read by getMediaStream.
     */
    private ICEMediaStream[] _mediaStreamsByFormat = new ICEMediaStream[128];

    /**
     * Returns a new array each call, so callers cannot change the agent's list through it.
     */
    public ICEMediaStream[] getMediaStreams() {
        return _mediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Read and written only under _stateLock. The raisePeer* methods, sendRTP and sendRTCP use it
     * to decide whether media may flow yet.
     */
    private ICEAgentState _state;

    private Object _stateLock;

    /**
     * Becomes true in doICE after the check lists start. raiseLocalCandidate reads it once without
     * the lock and, if it is false, checks it again under _peerReadyLock.
     */
    private boolean _peerReady;

    private Object _peerReadyLock;

    /**
     * Local candidates found before the peer is ready. doICE drains this queue under
     * _peerReadyLock.
     */
    private ArrayList<ICELocalCandidateArgs> _candidateArgsQueue;

    /**
     * These three queues are filled by the raisePeer* methods and drained by concludeProcessing,
     * all under _stateLock.
     */
    private ArrayList<ICEPeerRTPPacketArgs> _peerRTPPacketArgsQueue;

    private ArrayList<ICEPeerRTCPPacketsArgs> _peerRTCPPacketsArgsQueue;

    private ArrayList<ICEPeerCloseArgs> _peerCloseArgsQueue;

    /**
     * Set to the stream count by disconnect. Each stream-close callback decrements it under
     * _disconnectLock, and the last one finishes the disconnect.
     */
    private int _disconnectsRemaining;

    private Object _disconnectLock;

    /**
     * The TURN credentials are never null after construction, because null is replaced with
     * StringExtensions.empty. They are passed to every stream's candidate discovery.
     */
    private String _turnUsername;

    private String _turnRealm;

    private String _turnPassword;

    /**
     * Created the first time a stream needs DTLS and then reused by every DTLS stream, in both the
     * constructor and processOfferedMediaStreams.
     */
    private Certificate _certificate;

    private SingleAction<ICEAgentInitArgs> _onInit;

    /**
     * Delegate.combine returns the combined delegate, which replaces the field. Each raise method
     * copies the field to a local before invoking it, so a removal during the call does not affect
     * that call.
     */
    public void addOnInit(SingleAction<ICEAgentInitArgs> value) {
        _onInit = (SingleAction<ICEAgentInitArgs>) Delegate.combine(_onInit, value);
    }

    public void removeOnInit(SingleAction<ICEAgentInitArgs> value) {
        _onInit = (SingleAction<ICEAgentInitArgs>) Delegate.remove(_onInit, value);
    }

    private SingleAction<ICEAgentCandidateArgs> _onCandidate;

    public void addOnCandidate(SingleAction<ICEAgentCandidateArgs> value) {
        _onCandidate = (SingleAction<ICEAgentCandidateArgs>) Delegate.combine(_onCandidate, value);
    }

    public void removeOnCandidate(SingleAction<ICEAgentCandidateArgs> value) {
        _onCandidate = (SingleAction<ICEAgentCandidateArgs>) Delegate.remove(_onCandidate, value);
    }

    private SingleAction<ICEAgentUpArgs> _onUp;

    public void addOnUp(SingleAction<ICEAgentUpArgs> value) {
        _onUp = (SingleAction<ICEAgentUpArgs>) Delegate.combine(_onUp, value);
    }

    public void removeOnUp(SingleAction<ICEAgentUpArgs> value) {
        _onUp = (SingleAction<ICEAgentUpArgs>) Delegate.remove(_onUp, value);
    }

    private SingleAction<ICEAgentDownArgs> _onDown;

    public void addOnDown(SingleAction<ICEAgentDownArgs> value) {
        _onDown = (SingleAction<ICEAgentDownArgs>) Delegate.combine(_onDown, value);
    }

    public void removeOnDown(SingleAction<ICEAgentDownArgs> value) {
        _onDown = (SingleAction<ICEAgentDownArgs>) Delegate.remove(_onDown, value);
    }

    private SingleAction<ICEAgentReceiveRTPArgs> _onReceiveRTP;

    public void addOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value) {
        _onReceiveRTP = (SingleAction<ICEAgentReceiveRTPArgs>) Delegate.combine(_onReceiveRTP, value);
    }

    public void removeOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value) {
        _onReceiveRTP = (SingleAction<ICEAgentReceiveRTPArgs>) Delegate.remove(_onReceiveRTP, value);
    }

    private SingleAction<ICEAgentReceiveRTCPArgs> _onReceiveRTCP;

    public void addOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value) {
        _onReceiveRTCP = (SingleAction<ICEAgentReceiveRTCPArgs>) Delegate.combine(_onReceiveRTCP, value);
    }

    public void removeOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value) {
        _onReceiveRTCP = (SingleAction<ICEAgentReceiveRTCPArgs>) Delegate.remove(_onReceiveRTCP, value);
    }

    /**
     * Prepares the agent without touching the network. Streams get credentials, a shared
     * certificate and encryption set up, the state starts Inactive, a tie-breaker is drawn, and
     * the keep-alive and check thread are created but not started. mediaStreams must not be null,
     * because the loop below iterates it directly.
     */
    public ICEAgent(ICEAgentRole role, TransportAddress[] serverAddresses, ICEMediaStream[] mediaStreams, String turnUsername, String turnRealm, String turnPassword) throws Exception, TLSFatalAlert {
        _earlyCandidatesTimer = null;
        _earlyCandidateResults = new ArrayList<ICECandidate>();
        _earlyCandidateResultsLock = new Object();
        _mediaStreams = new ArrayList<ICEMediaStream>();
        _stateLock = new Object();
        _peerReady = false;
        _peerReadyLock = new Object();
        _candidateArgsQueue = new ArrayList<ICELocalCandidateArgs>();
        _peerRTPPacketArgsQueue = new ArrayList<ICEPeerRTPPacketArgs>();
        _peerRTCPPacketsArgsQueue = new ArrayList<ICEPeerRTCPPacketsArgs>();
        _peerCloseArgsQueue = new ArrayList<ICEPeerCloseArgs>();
        _disconnectsRemaining = 0;
        _disconnectLock = new Object();
        setRole(role);
        // A null server list becomes an empty array, so gatherCandidates can index and loop over
        // it without a null check.
        setServerAddresses((serverAddresses != null) ? serverAddresses : new TransportAddress[0]);
        _desiredMediaStreams = mediaStreams;
        _turnUsername = (turnUsername != null) ? turnUsername : StringExtensions.empty;
        _turnRealm = (turnRealm != null) ? turnRealm : StringExtensions.empty;
        _turnPassword = (turnPassword != null) ? turnPassword : StringExtensions.empty;

        // generate properties
        _generatedCname = SDPIceUfragAttribute.generateUfrag();
        _generatedUsername = SDPIceUfragAttribute.generateUfrag();
        // The password is derived from the username generated on the line above, so these two
        // calls must stay in this order.
        _generatedPassword = SDPIcePasswordAttribute.generatePassword(_generatedUsername);

        // initialize media streams
        for (ICEMediaStream iceMediaStream : _desiredMediaStreams) {
            iceMediaStream.setAgent(this);
            iceMediaStream.setCname(_generatedCname);
            iceMediaStream.setUsername(_generatedUsername);
            iceMediaStream.setPassword(_generatedPassword);

            // if this media stream needs DTLS, re-use the same certificate
            if (iceMediaStream.getOfferDtls()) {
                // One certificate is shared by every DTLS stream. It is generated only for the
                // first stream that offers DTLS.
                if (_certificate == null) {
                    _certificate = Certificate.generateCertificate();
                }

                // call set certificate
                iceMediaStream.setCertificate(_certificate);
            }

            // initialize encryption for this media stream
            iceMediaStream.initializeEncryption(iceMediaStream.getOfferDtls());
        }

        // set initial state
        _state = ICEAgentState.Inactive;

        // generate tie-breaker
        byte[] tieBreakerBuffer = new byte[8];
        LockedRandomizer.nextBytes(tieBreakerBuffer);
        // The 8 random bytes are read as one long from offset 0 and stored as the tie-breaker.
        setTieBreaker(BitAssistant.toLongNetwork(tieBreakerBuffer, 0));

        // create threads
        _keepAlive = new ICEKeepAlive();
        // Passing this lets the check thread call back into the agent, for example through
        // getWaitingCandidatePair.
        _checkThread = new ICECheckThread(this);
    }

    /**
     * Delivers a candidate at once when the peer is ready or early mode is on; otherwise it queues
     * the candidate. The lock-free read is a fast path. The recheck under _peerReadyLock stops a
     * candidate from being queued just after doICE has drained the queue. processCandidate runs
     * outside the lock.
     */
    void raiseLocalCandidate(ICECandidate localCandidate) throws Exception {
        boolean processNow = false;
        if (_peerReady || getEarlyCandidates()) {
            processNow = true;
        } else {
            synchronized (_peerReadyLock) {
                if (_peerReady) {
                    processNow = true;
                } else {
                    ICELocalCandidateArgs args = new ICELocalCandidateArgs();
                    args.setCandidate(localCandidate);
                    _candidateArgsQueue.add(args);
                }
            }
        }
        if (processNow) {
            processCandidate(localCandidate);
        }
    }

    /**
     * Handles a STUN binding request that arrived on localCandidate. The request must carry a
     * username equal to our username, a colon and the peer's username, and its integrity must
     * check against our password. If so, a signed binding response is sent, the source address is
     * matched to a remote candidate and pair, and USE-CANDIDATE is handled on the controlled side.
     */
    void raisePeerRequest(final STUNMessage request, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaStream mediaStream) throws Exception, TLSFatalAlert {
        STUNUsernameAttribute usernameAttribute = request.getUsername();
        if (usernameAttribute == null) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Username required.", new String[]{remoteAddress.toString(), mediaStream.getPeerUsername()});
            }
            return;
        }

        // username attribute matches?
        String username = usernameAttribute.getValue();
        // For example, with our username "abcd" and peer username "wxyz", only "abcd:wxyz" is
        // accepted. The order is reversed from what this side sends in its own checks.
        if (username == null || !username.equals(StringExtensions.format("{0}:{1}", mediaStream.getUsername(), mediaStream.getPeerUsername()))) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Username validation failed.", new String[]{remoteAddress.toString(), mediaStream.getPeerUsername()});
            }
            return;
        }

        // message integrity check passes?
        if (!request.getMessageIntegrity().isValid(STUN.createShortTermKey(mediaStream.getPassword()))) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Message integrity check failed.", new String[]{remoteAddress.toString()});
            }
            return;
        }

        // successful request has been made to local candidate
        if (Log.getIsDebugEnabled()) {
            Log.debugFormat("Sending response from {0} to {1}.", new String[]{localCandidate.getBaseCandidate().toString(), remoteAddress.toString()});
        }

        // create response message
        STUNBindingResponse response = new STUNBindingResponse(request.getTransactionId(), true);
        // XOR-MAPPED-ADDRESS returns the request's source address to the peer. The same short-term
        // key signs the response, and a fingerprint is added last.
        response.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));
        response.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(mediaStream.getPassword())));
        response.setFingerprint(new STUNFingerprintAttribute());

        // determine source of response (if hosted on TURN relay)
        TransportAddress turnRelay = null;
        // A request that reached a relayed candidate must be answered through that candidate's
        // TURN server, so the server address goes into the send args.
        if (localCandidate instanceof ICERelayedCandidate) {
            turnRelay = ((ICERelayedCandidate)localCandidate).getServerAddress();
        }

        // send response
        ICESendResponseArgs sendResponseArgs = new ICESendResponseArgs(response, remoteAddress);
        sendResponseArgs.setTurnRelay(turnRelay);
        ((ICEHostCandidate)localCandidate.getHostCandidate()).getMessageBroker().sendResponse(sendResponseArgs);

        // try to retrieve remote candidate
        ICECandidate remoteCandidate = localCandidate.getComponent().getMediaStream().getCheckList().findMatchingRemoteCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort());
        // A request from an address with no known remote candidate creates a peer reflexive
        // candidate. Its priority is taken from the request's PRIORITY attribute. Here it is used
        // only to form the pair below.
        if (remoteCandidate == null) {
            // learn peer reflexive candidate
            ICEPeerReflexiveCandidate peerReflexiveCandidate = new ICEPeerReflexiveCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort(), localCandidate.getComponent(), (ICEHostCandidate)localCandidate.getHostCandidate());
            peerReflexiveCandidate.setPriority(request.getPriority().getPriority());
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[]{peerReflexiveCandidate.toString(), localCandidate.getComponent().getMediaStream().getSdpMediaType()});
            }
            remoteCandidate = peerReflexiveCandidate;
        }

        // try to find candidate pair
        ICECandidatePair candidatePair = new ICECandidatePair(localCandidate, remoteCandidate, localCandidate.getComponent());
        // The priority is computed from our role before the lookup. Matching an existing pair lets
        // state already on that pair, such as Succeeded, be used below.
        candidatePair.setPriority(getRole());
        ICECandidatePair existingPair = localCandidate.getComponent().getMediaStream().getCheckList().findMatchingCandidatePair(candidatePair);
        // found existing
        if (existingPair != null) {
            candidatePair = existingPair;
        }
        // did not find existing, add to check list
        else {
            // add to waiting list
            candidatePair.setState(ICECandidatePairState.Waiting);
            localCandidate.getComponent().getMediaStream().getCheckList().addCandidatePair(candidatePair);
        }

        // if local peer is controlled
        // Only the controlled side acts on USE-CANDIDATE.
        if ((getRole() == ICEAgentRole.Controlled) && (request.getUseCandidate() != null)) {
            // pair is already successful
            if (candidatePair.getState() == ICECandidatePairState.Succeeded) {
                // nominate (i.e. move to valid list)
                candidatePair.getValidPair().setNominated(true);
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Peer nominated {0} for {1} stream.", new String[]{candidatePair.getValidPair().toString(), candidatePair.getComponent().getMediaStream().getSdpMediaType()});
                }

                // if this component needs DTLS
                if (candidatePair.getValidPair().getComponent().getMediaStream().getUseDtls()) {
                    candidatePair.getValidPair().getComponent().getMediaStream().startDtls();
                }

                concludeProcessing();
            }
            // not done yet
            else {
                // The pair is not Succeeded yet, so only the fact that USE-CANDIDATE arrived is
                // recorded on it.
                candidatePair.setUseCandidateReceived(true);
            }
        }
    }

    /**
     * Before Completing, the packet is queued with all its context. The state test and the enqueue
     * both happen under _stateLock, which concludeProcessing holds while it drains, so no packet
     * is left behind after the drain. Delivery happens outside the lock.
     */
    void raisePeerRTPPacket(final RTPPacket packet, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaStream mediaStream, final ICEMediaFormat mediaFormat) {
        boolean processNow = false;
        synchronized (_stateLock) {
            if ((_state == ICEAgentState.Completing) || (_state == ICEAgentState.Completed)) {
                processNow = true;
            } else {
                ICEPeerRTPPacketArgs args = new ICEPeerRTPPacketArgs();
                args.setPacket(packet);
                args.setLocalCandidate(localCandidate);
                args.setRemoteAddress(remoteAddress);
                args.setMediaStream(mediaStream);
                args.setMediaFormat(mediaFormat);
                _peerRTPPacketArgsQueue.add(args);
            }
        }
        if (processNow) {
            processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaStream, mediaFormat);
        }
    }

    /**
     * Same queue-or-deliver rule as raisePeerRTPPacket, applied to a batch of RTCP packets.
     */
    void raisePeerRTCPPackets(final RTCPPacket[] packets, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaStream mediaStream) {
        boolean processNow = false;
        synchronized (_stateLock) {
            if ((_state == ICEAgentState.Completing) || (_state == ICEAgentState.Completed)) {
                processNow = true;
            } else {
                ICEPeerRTCPPacketsArgs args = new ICEPeerRTCPPacketsArgs();
                args.setPackets(packets);
                args.setLocalCandidate(localCandidate);
                args.setRemoteAddress(remoteAddress);
                args.setMediaStream(mediaStream);
                _peerRTCPPacketsArgsQueue.add(args);
            }
        }
        if (processNow) {
            processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
        }
    }

    /**
     * A close that arrives before Completing is queued. concludeProcessing replays it after the
     * queued media, so the disconnect follows those packets.
     */
    void raisePeerClose(final String reason) throws Exception {
        boolean processNow = false;
        synchronized (_stateLock) {
            if ((_state == ICEAgentState.Completing) || (_state == ICEAgentState.Completed)) {
                processNow = true;
            } else {
                ICEPeerCloseArgs args = new ICEPeerCloseArgs();
                args.setReason(reason);
                _peerCloseArgsQueue.add(args);
            }
        }
        if (processNow) {
            processPeerCloseArgs(reason);
        }
    }

    /**
     * In early mode, candidates are only stored for the SDP built by gatherCandidatesEarly.
     * Otherwise each one is converted and raised through the candidate event.
     */
    private void processCandidate(ICECandidate candidate) throws Exception {
        if (getEarlyCandidates()) {
            synchronized (_earlyCandidateResultsLock) {
                _earlyCandidateResults.add(candidate);
            }
        } else {
            raiseCandidate(candidate.toCandidate());
        }
    }

    private void raiseCandidate(Candidate candidate) {
        // The field is copied to a local so that a handler removed during the call cannot turn the
        // null check into a null call.
        SingleAction<ICEAgentCandidateArgs> onCandidate = _onCandidate;
        if (onCandidate != null) {
            ICEAgentCandidateArgs e = new ICEAgentCandidateArgs();
            e.setCandidate(candidate);
            e.setDynamicProperties(super.getDynamicProperties());

            onCandidate.invoke(e);
        }
    }

    /**
     * Called when a locked active pair reports it is dead. It disconnects every stream with a
     * fixed reason. Exceptions from the completion handler are swallowed inside the callback.
     */
    private void processDeadCandidatePair(ICECandidatePair activeCandidatePair) throws Exception {
        ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs("Dead stream detected.");
        disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {
            public void invoke(ICEDisconnectCompleteArgs e) {
                try {

                    processDeadCandidatePairComplete(e);
                } catch (Exception ex) {
                }
            }
        });
        disconnect(disconnectArgs);
    }

    private void processDeadCandidatePairComplete(ICEDisconnectCompleteArgs e) {
        // The down event is not raised here: disconnectComplete has already raised it on success,
        // and the catch block in disconnect on failure. Raising it again would fire it twice.
    }

    /**
     * A null packet array is dropped without raising any event.
     */
    private void processPeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) {
        if (packets != null) {
            raiseReceiveRTCP(mediaStream, packets);
        }
    }

    private void raiseReceiveRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets) {
        SingleAction<ICEAgentReceiveRTCPArgs> onReceiveRTCP = _onReceiveRTCP;
        if (onReceiveRTCP != null) {
            ICEAgentReceiveRTCPArgs e = new ICEAgentReceiveRTCPArgs();
            e.setMediaStream(mediaStream);
            e.setPackets(packets);
            e.setDynamicProperties(super.getDynamicProperties());

            onReceiveRTCP.invoke(e);
        }
    }

    /**
     * A null packet is dropped, so handlers of the receive event never see a null packet.
     */
    private void processPeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream, ICEMediaFormat mediaFormat) {
        if (packet != null) {
            raiseReceiveRTP(mediaStream, mediaFormat, packet);
        }
    }

    private void raiseReceiveRTP(ICEMediaStream mediaStream, ICEMediaFormat mediaFormat, RTPPacket packet) {
        SingleAction<ICEAgentReceiveRTPArgs> onReceiveRTP = _onReceiveRTP;
        if (onReceiveRTP != null) {
            ICEAgentReceiveRTPArgs e = new ICEAgentReceiveRTPArgs();
            e.setMediaStream(mediaStream);
            e.setMediaFormat(mediaFormat);
            e.setPacket(packet);
            e.setDynamicProperties(super.getDynamicProperties());

            onReceiveRTP.invoke(e);
        }
    }

    /**
     * Turns a peer close into a full disconnect that carries the peer's reason. Its completion
     * handler does nothing.
     */
    private void processPeerCloseArgs(String reason) throws Exception {
        ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(reason);
        disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {
            public void invoke(ICEDisconnectCompleteArgs e) {
                try {

                    processPeerCloseArgsComplete(e);
                } catch (Exception ex) {
                }
            }
        });
        disconnect(disconnectArgs);
    }

    /**
     * Same rule as processDeadCandidatePairComplete: the down event has already been raised.
     */
    private void processPeerCloseArgsComplete(ICEDisconnectCompleteArgs e) {
    }

    /**
     * Brings the agent up once it is ready. It returns early while any Running check list lacks a
     * nomination or any DTLS stream is still handshaking. It fails the agent if a check list or a
     * handshake failed. It ignores repeat calls after success. Otherwise it moves to Completing,
     * raises up, replays queued events and schedules finalProcessing.
     */
    void concludeProcessing() throws Exception {
        Log.debug("Checking whether processing can be concluded...");

        // check if all streams have nominated candidate pairs
        for (ICEMediaStream mediaStream : _mediaStreams) {
            if (mediaStream.getCheckList().getState() == ICECheckListState.Running) {
                if (!mediaStream.getValidList().getHasNominated()) {
                    Log.debug("Cannot conclude processing - not all streams have a nominated candidate pair.");
                    return;
                }
            }
        }

        // check if all streams have completed DTLS handshake
        for (ICEMediaStream mediaStream : _mediaStreams) {
            if (mediaStream.getUseDtls()) {
                if (mediaStream.getDtlsState() == ICEDtlsState.Running) {
                    Log.debug("Cannot conclude processing - not all streams have completed DTLS handshake.");
                    return;
                }
            }
        }

        boolean failed = false;
        boolean isDown = false;

        synchronized (_stateLock) {
            // if any stream check list is failed
            for (ICEMediaStream mediaStream : _mediaStreams) {
                if (mediaStream.getCheckList().getState() == ICECheckListState.Failed) {
                    failed = true;
                    _state = ICEAgentState.Failed;
                }
            }
            if (_state == ICEAgentState.Failed) {
                raiseDown("One or more media streams failed to initialize.");
                isDown = true;
            } else {
                // if any stream DTLS is failed
                for (ICEMediaStream mediaStream : _mediaStreams) {
                    // if DTLS failed
                    if (mediaStream.getUseDtls()) {
                        if (mediaStream.getDtlsState() == ICEDtlsState.Failed) {
                            failed = true;
                            _state = ICEAgentState.Failed;
                        }
                    }
                }
                if (_state == ICEAgentState.Failed) {
                    raiseDown("One or more media streams failed to complete DTLS handshake.");
                    isDown = true;
                }
            }

            // check for possibility of repeat calls to this method
            if (!isDown && !failed) {
                if ((_state == ICEAgentState.Completing) || (_state == ICEAgentState.Completed)) {
                    Log.debug("Ignoring repeat call to conclude processing.");
                    return;
                }
            }
            if (!isDown) {
                Log.debug("Concluding processing...");

                // update state
                _state = ICEAgentState.Completing;

                // raise up event
                raiseUp();

                // raise queued events
                for (ICEPeerRTPPacketArgs args : _peerRTPPacketArgsQueue) {
                    processPeerRTPPacket(args.getPacket(), args.getLocalCandidate(), args.getRemoteAddress(), args.getMediaStream(), args.getMediaFormat());
                }
                _peerRTPPacketArgsQueue.clear();

                for (ICEPeerRTCPPacketsArgs args : _peerRTCPPacketsArgsQueue) {
                    processPeerRTCPPackets(args.getPackets(), args.getLocalCandidate(), args.getRemoteAddress(), args.getMediaStream());
                }
                _peerRTCPPacketsArgsQueue.clear();

                for (ICEPeerCloseArgs args : _peerCloseArgsQueue) {
                    processPeerCloseArgs(args.getReason());
                }
                _peerCloseArgsQueue.clear();

                // allow time to process
                Log.debug("Setting timeout for final processing...");
                // finalProcessing runs 500 after TimeoutTimer starts, on the timer's callback.
                // Until then the agent stays in Completing with its threads still running.
                TimeoutTimer timeoutTimer = new TimeoutTimer(new SingleAction<Object>() {
                    public void invoke(Object state) {
                        try {

                            finalProcessing(state);
                        } catch (Exception ex) {}
                    }
                }, null);
                timeoutTimer.start(500);
            }
        }
    }

    /**
     * Moves to Completed, stops both threads and marks every check list Completed. It locks each
     * enabled stream's active pair, attaches a dead handler and starts that pair's keep-alive. It
     * then schedules one delayed disconnect if any active pair uses a server reflexive or relayed
     * candidate.
     */
    private void finalProcessing(Object state) throws Exception {
        synchronized (_stateLock) {
            Log.debug("Stopping threads...");

            // stop threads
            _state = ICEAgentState.Completed;
            _keepAlive.stop();
            _checkThread.stop();

            Log.debug("Locking active candidate pairs...");

            // lock in all active pairs
            for (ICEMediaStream s : _mediaStreams) {
                s.getCheckList().setState(ICECheckListState.Completed);
                // A disabled stream has no pair to lock.
                if (s.getDisabled()) {
                    continue;
                }
                // This runs after the disabled check, so getActiveCandidatePair is read only for
                // streams that locked a pair. The dead handler is attached before keep-alive
                // starts.
                s.lockActiveCandidatePair();
                s.getActiveCandidatePair().addOnDead(new SingleAction<ICECandidatePair>() {
                    public void invoke(ICECandidatePair p) {
                        try {

                            processDeadCandidatePair(p);
                        } catch (Exception ex) {
                        }
                    }
                });
                // start keep-alive on the active pair
                s.getActiveCandidatePair().startKeepAlive();
            }

            // check if any active pair uses a server reflexive or relayed candidate
            for (ICEMediaStream s : _mediaStreams) {
                ICECandidatePair p = s.getActiveCandidatePair();
                // Disabled streams may have no active pair, so null is skipped here.
                if (p == null) {
                    continue;
                }
                ICECandidate localCandidate = p.getLocalCandidate();
                ICECandidate remoteCandidate = p.getRemoteCandidate();
                if (localCandidate instanceof ICEServerReflexiveCandidate || localCandidate instanceof ICERelayedCandidate || remoteCandidate instanceof ICEServerReflexiveCandidate || remoteCandidate instanceof ICERelayedCandidate) {
                    // set a timer
                    TimeoutTimer timeoutTimer = new TimeoutTimer(new SingleAction<Object>() {
                                public void invoke(Object state) {
                                    try {

                                        communityDisconnect(state);
                                    } catch (Exception ex) {}
                                }
                            }, remoteCandidate
                    );
                    timeoutTimer.start(30000);

                    // we found a community limit, won't find another
                    break;
                }
            }
        }
    }

    /**
     * Disconnects every stream. The reason names the remote candidate's IP address and says links
     * are limited to the local subnet. No completion handler is set.
     */
    private void communityDisconnect(Object state) throws Exception {
        ICECandidate remoteCandidate = (ICECandidate)state;

        // disconnect all streams
        ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(StringExtensions.format("The Community edition is limited to links on the local subnet. The established link was made to a remote subnet ({0}).", remoteCandidate.getIPAddress()));
        disconnect(disconnectArgs);
    }

    /**
     * The callback is stored before the timer starts, because the timeout reads it from the field.
     * The timer starts before discovery, so the timeout counts from the start of gathering. The
     * message travels to the timeout as the timer's state.
     */
    private void gatherCandidatesEarly(DoubleAction<ICECandidate[], SDPMessage> callback, SDPMessage message) throws Exception, TLSFatalAlert {
        _gatherCandidatesEarlyCallback = callback;
        _earlyCandidatesTimer = new TimeoutTimer(new SingleAction<Object>() {
            public void invoke(Object state) {
                try {

                    gatherCandidatesEarlyTimeout(state);
                } catch (Exception ex) {}
            }
        }, message
        );
        _earlyCandidatesTimer.start(getEarlyCandidatesTimeout());
        gatherCandidates();
    }

    private DoubleAction<ICECandidate[], SDPMessage> _gatherCandidatesEarlyCallback;

    /**
     * The list is copied under its lock so discovery can keep adding to it. The callback runs
     * outside the lock, with whatever candidates were found by then, possibly none.
     */
    private void gatherCandidatesEarlyTimeout(Object state) {
        SDPMessage message = (SDPMessage)state;
        ICECandidate[] candidates;
        synchronized (_earlyCandidateResultsLock) {
            candidates = _earlyCandidateResults.toArray(new ICECandidate[0]);
        }
        _gatherCandidatesEarlyCallback.invoke(candidates, message);
    }

    private void gatheredCandidatesEarly(ICECandidate[] candidates, SDPMessage message) throws Exception, TLSFatalAlert {
        for (ICECandidate c : candidates) {
            // Each candidate's stream index picks the media description, so candidates land in the
            // m-line of their own stream.
            message.getMediaDescriptions()[c.getComponent().getMediaStream().getIndex()].addMediaAttribute(c.toSDPCandidateAttribute());
        }

        finishCreate(message);
    }

    /**
     * Reports the finished SDP through success and then complete. If accept has already run, this
     * is the second of the pair, so it starts ICE here.
     */
    private void finishCreate(SDPMessage message) throws Exception, TLSFatalAlert {
        // pass local offer to user
        OfferAnswer answer = new OfferAnswer();
        answer.setSdpMessage(message.toString());
        raiseCreateSuccess(answer);
        raiseCreateComplete();

        // if accept has already been invoked
        if (_acceptArgs != null) {
            doICE();
        }
    }

    /**
     * Starts the keep-alive and works out the local addresses, then runs candidate discovery on
     * every enabled stream with the TURN credentials. Any failure is logged and swallowed, so
     * callers such as doICE continue without candidates.
     */
    private void gatherCandidates() throws Exception, TLSFatalAlert {
        // start keep alive
        _keepAlive.start();

        // get local addresses
        try {
            ICELocalAddress[] localAddresses;
            if (getVirtualAdapters() == null) {
                // With no STUN or TURN servers, IPv4 is used. Otherwise the first server's address
                // family decides which local addresses are listed.
                AddressType type = ((getServerAddresses().length == 0) ? AddressType.IPv4 : LocalNetwork.getAddressType(getServerAddresses()[0].getIPAddress()));
                localAddresses = LocalNetwork.getLocalAddresses(type);
                for (ICELocalAddress localAddress : localAddresses) {
                    for (TransportAddress serverAddress : getServerAddresses()) {
                        String serverIPAddress = serverAddress.getIPAddress();
                        String localIPAddress = localAddress.getIPAddress();
                        // This only logs an error, and only when isLocalAddress accepts the server
                        // address and the two addresses differ. Gathering carries on either way.
                        if (localAddress.isLocalAddress(serverIPAddress) && (localIPAddress == null ? serverIPAddress != null : !localIPAddress.equals(serverIPAddress))) {
                            Log.errorFormat("Local address {0} and server address {1} appear to be on the same local network. STUN/TURN servers should reside on public networks separate from peer networks.", new String[]{localAddress.getIPAddress(), serverAddress.getIPAddress()});
                        }
                    }
                }
            } else {
                localAddresses = new ICELocalAddress[getVirtualAdapters().length];
                for (int i = 0; i < getVirtualAdapters().length; i++) {
                    // Virtual adapters become local addresses with the fixed mask and value shown
                    // here, one for each adapter, in order.
                    localAddresses[i] = new ICELocalAddress(getVirtualAdapters()[i].getIPAddress(), "255.255.255.0", 1000000000L);
                }
            }
            if (Log.getIsDebugEnabled()) {
                for (ICELocalAddress localAddress : localAddresses) {
                    Log.debugFormat("Discovered local address {0}.", new String[]{localAddress.toString()});
                }
            }

            // discover candidates
            for (ICEMediaStream mediaStream : _mediaStreams) {
                if (!mediaStream.getDisabled()) {
                    // set keep-alive
                    mediaStream.setKeepAlive(_keepAlive);

                    mediaStream.discoverCandidates(localAddresses, _turnUsername, _turnRealm, _turnPassword);
                }
            }
        } catch (Exception ex) {
            Log.error("Could not discover candidates.", ex);
        }
    }

    /**
     * Can run only once, even after a failure, because _createArgs stays set. After accept it
     * builds the answer from the remote offer. Before accept it raises init and offers the desired
     * streams. Build errors go to the failure and complete callbacks. Otherwise the SDP is
     * finished now or after early gathering.
     */
    public void create(ICECreateArgs args) throws Exception, TLSFatalAlert {
        SDPMessage message = null;

        synchronized (_stateLock) {
            if (_createArgs != null) {
                throw new Exception("Create has already been invoked.");
            }
            _createArgs = args;
        }

        // build local SDP offer
        try {
            if (_acceptArgs != null) {
                // build local SDP answer
                ICEMediaStream[] remoteMediaStreams = ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, getServerAddresses());
                ArrayListExtensions.addRange(_mediaStreams, processOfferedMediaStreams(remoteMediaStreams));
                buildMediaStreamsByFormat();
                addEarlyRemoteCandidates(_acceptMessage);
            } else {
                // pass capabilities to user for customization
                raiseInit();
                ArrayListExtensions.addRange(_mediaStreams, _desiredMediaStreams);
            }
            // The SDP origin is always the loopback address; candidates, not the origin, carry the
            // real addresses.
            message = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
            for (ICEMediaStream iceMediaStream : _mediaStreams) {
                message.addMediaDescription(iceMediaStream.toSDPMediaDescription());
            }
        } catch (Exception ex) {
            raiseCreateFailure(ex);
            raiseCreateComplete();
            return;
        }

        // gather candidates now
        if (getEarlyCandidates()) {
            // Early gathering hands the SDP to gatheredCandidatesEarly when the timeout fires.
            // Exceptions raised there are swallowed inside the callback.
            gatherCandidatesEarly(new DoubleAction<ICECandidate[], SDPMessage>() {
                public void invoke(ICECandidate[] candidates, SDPMessage message) {
                    try {

                        gatheredCandidatesEarly(candidates, message);
                    } catch (Exception ex) {}
                }
            }, message);
        }
        // gather candidates later
        else {
            finishCreate(message);
        }
    }

    private SDPMessage _acceptMessage;

    /**
     * Can run only once. SDP parsing sits outside the try block, so a parse error is thrown to the
     * caller, and the failure and complete callbacks are not raised. After create, the answer is
     * checked against our offer. Before create, only init is raised, and create later builds the
     * answer from _acceptMessage.
     */
    public void accept(ICEAcceptArgs args) throws Exception, TLSFatalAlert {
        synchronized (_stateLock) {
            if (_acceptArgs != null) {
                throw new Exception("Accept has already been invoked.");
            }
            _acceptArgs = args;
        }

        // parse remote SDP
        _acceptMessage = SDPMessage.parse(args.getOfferAnswer().getSdpMessage());
        try {
            if (_createArgs != null) {
                // check answered media streams
                ICEMediaStream[] remoteMediaStreams = ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, getServerAddresses());
                processAnsweredMediaStreams(remoteMediaStreams);
                buildMediaStreamsByFormat();
                // Offerer path: the table is built only after processAnsweredMediaStreams has
                // removed the formats the answer rejected.
                addEarlyRemoteCandidates(_acceptMessage);
            } else {
                // pass capabilities to user for customization
                raiseInit();
            }
        } catch (Exception ex) {
            raiseAcceptFailure(ex);
            raiseAcceptComplete();
            return;
        }
        raiseAcceptSuccess();
        raiseAcceptComplete();

        // if create has already been invoked
        if (_createArgs != null) {
            doICE();
        }
    }

    /**
     * A description's position in the SDP is used as the stream index, so _mediaStreams must
     * already be in m-line order.
     */
    private void addEarlyRemoteCandidates(SDPMessage message) throws Exception {
        for (int i = 0; i < message.getMediaDescriptions().length; i++) {
            SDPMediaDescription md = message.getMediaDescriptions()[i];
            for (SDPAttribute attribute : md.getMediaAttributes()) {
                if (attribute instanceof SDPCandidateAttribute) {
                    performAddRemoteCandidate(i, (SDPCandidateAttribute)attribute);
                }
            }
        }
    }

    /**
     * Returns false when the candidate has no media index or the index is past the last stream.
     * Otherwise the SDP text is parsed and cast to a candidate attribute, and the stream-level
     * result is returned.
     */
    public boolean addRemoteCandidate(Candidate candidate) throws Exception {
        // validate SDP media index
        if (!candidate.getSdpMediaIndex().getHasValue() || (candidate.getSdpMediaIndex().getValue() >= ArrayListExtensions.getCount(_mediaStreams))) {
            return false; // return not added
        }

        // parse SDP candidate and return success
        return performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute()));
    }

    /**
     * Only UDP candidates for component 1 are accepted, because RTP and RTCP share one component.
     * Both rejections are logged at debug level and return false. The index must already be in
     * range.
     */
    private boolean performAddRemoteCandidate(int sdpMediaIndex, SDPCandidateAttribute sdpCandidateAttribute) throws Exception {
        ICEMediaStream iceMediaStream = _mediaStreams.get(sdpMediaIndex);

        // validate that this is a udp candidate
        String protocol = StringExtensions.toLower(sdpCandidateAttribute.getProtocol());
        if (protocol == null || !protocol.equals("udp")) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Non-UDP candidates are not supported.", new String[]{sdpCandidateAttribute.toString(), iceMediaStream.getSdpMediaType()});
            }
            return false; // return not added
        }

        // validate multiplexed RTCP
        if (sdpCandidateAttribute.getComponentId() != 1) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Non-multiplexed RTCP streams are not supported.", new String[]{sdpCandidateAttribute.toString(), iceMediaStream.getSdpMediaType()});
            }
            return false; // return not added
        }

        // add candidate to appropriate media stream
        iceMediaStream.addRemoteCandidate(ICECandidate.fromSDPCandidateAttribute(sdpCandidateAttribute, iceMediaStream.getComponent()));
        return true; // return successfully added
    }

    private void raiseInit() {
        SingleAction<ICEAgentInitArgs> onInit = _onInit;
        if (onInit != null) {
            ICEAgentInitArgs e = new ICEAgentInitArgs();
            e.setRole(getRole());
            e.setDynamicProperties(super.getDynamicProperties());

            onInit.invoke(e);
        }
    }

    private void raiseUp() {
        // Every stream is marked completed before the up handlers run.
        for (ICEMediaStream mediaStream : _mediaStreams) {
            mediaStream.setCompleted(true);
        }

        SingleAction<ICEAgentUpArgs> onUp = _onUp;
        if (onUp != null) {
            ICEAgentUpArgs e = new ICEAgentUpArgs();
            e.setRole(getRole());
            e.setMediaStreams(getMediaStreams());
            e.setDynamicProperties(super.getDynamicProperties());

            onUp.invoke(e);
        }
    }

    private void raiseDown(String reason) {
        SingleAction<ICEAgentDownArgs> onDown = _onDown;
        if (onDown != null) {
            ICEAgentDownArgs e = new ICEAgentDownArgs();
            e.setReason(reason);
            e.setDynamicProperties(super.getDynamicProperties());

            onDown.invoke(e);
        }
    }

    /**
     * These create callbacks read _createArgs, so they may only be called after create has stored
     * it.
     */
    private void raiseCreateComplete() {
        if (_createArgs.getOnComplete() != null) {
            ICECreateCompleteArgs e = new ICECreateCompleteArgs();
            e.setDynamicProperties(_createArgs.getDynamicProperties());

            _createArgs.getOnComplete().invoke(e);
        }
    }

    private void raiseCreateFailure(Exception exception) {
        if (_createArgs.getOnFailure() != null) {
            ICECreateFailureArgs e = new ICECreateFailureArgs();
            e.setDynamicProperties(_createArgs.getDynamicProperties());
            e.setException(exception);

            _createArgs.getOnFailure().invoke(e);
        }
    }

    private void raiseCreateSuccess(OfferAnswer offerAnswer) {
        if (_createArgs.getOnSuccess() != null) {
            ICECreateSuccessArgs e = new ICECreateSuccessArgs();
            e.setDynamicProperties(_createArgs.getDynamicProperties());
            e.setOfferAnswer(offerAnswer);

            _createArgs.getOnSuccess().invoke(e);
        }
    }

    /**
     * These accept callbacks each attach the original offer or answer, so handlers can see which
     * SDP they relate to.
     */
    private void raiseAcceptComplete() {
        if (_acceptArgs.getOnComplete() != null) {
            ICEAcceptCompleteArgs e = new ICEAcceptCompleteArgs();
            e.setOfferAnswer(_acceptArgs.getOfferAnswer());
            e.setDynamicProperties(_acceptArgs.getDynamicProperties());

            _acceptArgs.getOnComplete().invoke(e);
        }
    }

    private void raiseAcceptFailure(Exception exception) {
        if (_acceptArgs.getOnFailure() != null) {
            ICEAcceptFailureArgs e = new ICEAcceptFailureArgs();
            e.setOfferAnswer(_acceptArgs.getOfferAnswer());
            e.setDynamicProperties(_acceptArgs.getDynamicProperties());
            e.setException(exception);

            _acceptArgs.getOnFailure().invoke(e);
        }
    }

    private void raiseAcceptSuccess() {
        if (_acceptArgs.getOnSuccess() != null) {
            ICEAcceptSuccessArgs e = new ICEAcceptSuccessArgs();
            e.setOfferAnswer(_acceptArgs.getOfferAnswer());
            e.setDynamicProperties(_acceptArgs.getDynamicProperties());
            // Success carries the streams as they stand. If create has not run yet, the list is
            // still empty.
            e.setMediaStreams(_mediaStreams.toArray(new ICEMediaStream[0]));

            _acceptArgs.getOnSuccess().invoke(e);
        }
    }

    /**
     * Offerer side: narrows our streams to what the answer accepted. The counts must match
     * exactly, or an exception ends accept with failure. Each stream takes the remote disabled
     * flag and fingerprint. It keeps only the encryption modes the answer also lists, and only
     * formats matching on encoding name, clock rate, parameters and payload type.
     */
    private void processAnsweredMediaStreams(ICEMediaStream[] remoteMediaStreams) throws Exception {
        // validate that local and remote have the same number of streams
        if (ArrayListExtensions.getCount(_mediaStreams) != remoteMediaStreams.length) {
            throw new Exception("Answer contained an unexpected number of media streams.");
        }

        // for each answered media stream
        for (int i = 0; i < remoteMediaStreams.length; i++) {
            ICEMediaStream remoteStream = remoteMediaStreams[i];
            ICEMediaStream localStream = _mediaStreams.get(i);

            // update disabled status based on user's answer
            localStream.setDisabled(remoteStream.getDisabled());

            // remove unsupported encryption modes
            localStream.setRemoteFingerprintAttribute(remoteStream.getFingerprintAttribute());
            for (EncryptionMode localEncryptionMode : localStream.getEncryptionModes()) {
                boolean isSupported = false;
                for (EncryptionMode remoteEncryptionMode : remoteStream.getEncryptionModes()) {
                    if (localEncryptionMode == remoteEncryptionMode) {
                        isSupported = true;
                        break;
                    }
                }
                if (!isSupported) {
                    localStream.removeEncryptionMode(localEncryptionMode);
                }
            }
            // remove unsupported media formats
            for (ICEMediaFormat localMediaFormat : localStream.getMediaFormats()) {
                boolean isSupported = false;
                for (ICEMediaFormat remoteMediaFormat : remoteStream.getMediaFormats()) {
                    String localEncodingName = localMediaFormat.getEncodingName();
                    String localEncodingParameters = localMediaFormat.getEncodingParameters();
                    // All four fields must match, payload type included. Example: the answer lists
                    // a format with payload type 111 while our copy uses 96, so our format is
                    // removed.
                    if (((localEncodingName == null ? remoteMediaFormat.getEncodingName() == null : localEncodingName.equals(remoteMediaFormat.getEncodingName()))
                            && (localMediaFormat.getClockRate() == remoteMediaFormat.getClockRate())
                            && (localEncodingParameters == null ? remoteMediaFormat.getEncodingParameters() == null : localEncodingParameters.equals(remoteMediaFormat.getEncodingParameters()))
                            && (localMediaFormat.getRtpPayloadType() == remoteMediaFormat.getRtpPayloadType()))) {
                        isSupported = true;
                        break;
                    }
                }
                if (!isSupported) {
                    localStream.removeMediaFormat(localMediaFormat);
                }
            }
        }
    }

    /**
     * Answerer side: builds one local stream per offered m-line, in the same order. The first
     * desired stream of the same media type wins if it shares at least one format and either DTLS
     * or an encryption mode. It keeps the remote formats, payload types included. With no match, a
     * disabled copy of the remote stream keeps the m-line count equal.
     */
    private ICEMediaStream[] processOfferedMediaStreams(ICEMediaStream[] remoteMediaStreams) throws Exception, TLSFatalAlert {
        // build local SDP answer
        ArrayList<ICEMediaStream> streams = new ArrayList<ICEMediaStream>();
        for (ICEMediaStream remoteStream : remoteMediaStreams) {
            boolean useDtls = false;

            // compose local media stream from remote media stream
            // ... remove unsupported encryption modes and media formats
            ICEMediaStream localStream = null;
            for (ICEMediaStream desiredStream : _desiredMediaStreams) {
                // local doesn't support the same media type as remote, can't support it
                String desiredMediaType = desiredStream.getSdpMediaType();
                if (desiredMediaType == null ? remoteStream.getSdpMediaType() != null : !desiredMediaType.equals(remoteStream.getSdpMediaType())) {
                    continue;
                }

                // DTLS is used only if both the offer and our desired stream offer it. In that
                // case no encryption mode is carried, and the empty array is passed below.
                useDtls = desiredStream.getOfferDtls() && remoteStream.getOfferDtls();
                // A desired stream is skipped when the remote stream has no encryption modes and
                // DTLS is not in use. That leaves the disabled fallback.
                if ((remoteStream.getEncryptionModes().length > 0) || useDtls) {
                    // check that we support the possible media formats
                    ArrayList<ICEMediaFormat> mediaFormats = new ArrayList<ICEMediaFormat>();
                    for (ICEMediaFormat remoteMediaFormat : remoteStream.getMediaFormats()) {
                        boolean supported = false;
                        for (ICEMediaFormat desiredMediaFormat : desiredStream.getMediaFormats()) {
                            String desiredEncodingName = desiredMediaFormat.getEncodingName();
                            String desiredEncodingParameters = desiredMediaFormat.getEncodingParameters();
                            // Unlike the answer check, payload type is not compared here. Example:
                            // a remote format with payload type 111 matches a desired one with 96,
                            // and the stream uses 111.
                            if ((desiredEncodingName == null ? remoteMediaFormat.getEncodingName() == null : desiredEncodingName.equals(remoteMediaFormat.getEncodingName()))
                                    && (desiredMediaFormat.getClockRate() == remoteMediaFormat.getClockRate())
                                    && (desiredEncodingParameters == null ? remoteMediaFormat.getEncodingParameters() == null : desiredEncodingParameters.equals(remoteMediaFormat.getEncodingParameters()))){
                                supported = true;
                                break;
                            }
                        }
                        if (supported) {
                            // keep the remote format
                            mediaFormats.add(remoteMediaFormat);

                        }
                    }

                    // check that we support the possible encryption modes
                    ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
                    for (EncryptionMode remoteEncryptionMode : remoteStream.getEncryptionModes()) {
                        boolean supported = false;
                        for (EncryptionMode desiredEncryptionMode : desiredStream.getEncryptionModes()) {
                            if (remoteEncryptionMode == desiredEncryptionMode) {
                                supported = true;
                                break;
                            }
                        }
                        if (supported) {
                            // keep the remote mode
                            encryptionModes.add(remoteEncryptionMode);
                        }
                    }

                    // local and remote media formats have at least one media format and one encryption mode in common?
                    if ((mediaFormats.size()) > 0 && (useDtls || (encryptionModes.size() > 0))) {
                        // generate local stream from supported media formats
                        localStream = new ICEMediaStream(
                                getServerAddresses(),
                                mediaFormats.toArray(new ICEMediaFormat[0]),
                                desiredStream.getSdpMediaType(),
                                (useDtls ? new EncryptionMode[0] : new EncryptionMode[] {
                                        encryptionModes.get(0) }),
                                useDtls,
                                remoteStream.getIndex()
                        );
                        // Port range, packet queue limit and jitter buffer delay come from the
                        // desired stream. They are copied directly into the fields of the new
                        // stream.
                        localStream._rtpPortMin = desiredStream._rtpPortMin;
                        localStream._rtpPortMax = desiredStream._rtpPortMax;
                        localStream._maxQueuedPackets = desiredStream._maxQueuedPackets;
                        localStream._jitterBufferDelay = desiredStream._jitterBufferDelay;
                        localStream.setDynamicProperties(desiredStream.getDynamicProperties());

                        // if DTLS set remote fingerprint
                        if (useDtls) {
                            localStream.setRemoteFingerprintAttribute(remoteStream.getFingerprintAttribute());
                        }

                        break;
                    }
                }
            }
            if (localStream == null) {
                // Mirrors the remote stream and marks it disabled, so the answer still has one
                // m-line for each m-line in the offer.
                localStream = new ICEMediaStream(getServerAddresses(), remoteStream.getMediaFormats(), remoteStream.getSdpMediaType(), remoteStream.getEncryptionModes(), remoteStream.getOfferDtls(), remoteStream.getIndex());
                localStream.setDisabled(true);
            }
            // update agent (replacing original)
            localStream.setAgent(this);
            localStream.setCname(_generatedCname);
            localStream.setUsername(_generatedUsername);
            localStream.setPassword(_generatedPassword);
            if (localStream.getOfferDtls()) {
                if (_certificate == null) {
                    _certificate = Certificate.generateCertificate();
                }
                localStream.setCertificate(_certificate);
            }
            localStream.initializeEncryption(useDtls);

            // update crypto attributes
            if ((remoteStream.getCryptoAttributes() != null && localStream.getCryptoAttributes() != null)) {
                for (SDPCryptoAttribute remoteCrypto : remoteStream.getCryptoAttributes()) {
                    for (SDPCryptoAttribute localCrypto : localStream.getCryptoAttributes()) {
                        String remoteCryptoSuite = remoteCrypto.getCryptoSuite();
                        if (remoteCryptoSuite == null ? localCrypto.getCryptoSuite() == null : remoteCryptoSuite.equals(localCrypto.getCryptoSuite())) {
                            localCrypto.setTag(remoteCrypto.getTag());
                        }
                    }
                }
            }

            // add local stream
            streams.add(localStream);
        }
        return streams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Only one disconnect may run at a time. _disconnectArgs is set before the Inactive check, so
     * an inactive agent still goes through the catch block. That block raises down and completion
     * with the exception and then clears _disconnectArgs; a disconnect refused because another is
     * running raises only its completion, and leaves down and _disconnectArgs to the running one.
     */
    public void disconnect(ICEDisconnectArgs args) throws Exception {
        try {
            synchronized (_stateLock) {
                if (_disconnectArgs != null) {
                    throw new Exception("Disconnect operation is currently running.");
                }
                _disconnectArgs = args;
                if (_state == ICEAgentState.Inactive) {
                    throw new Exception("Agent is inactive.");
                }

                // stop keep-alive
                _keepAlive.stop();
                // Both threads stop before the streams close, so no check or keep-alive is sent on
                // a closing stream.
                _checkThread.stop();

                // disconnect
                _disconnectsRemaining = ArrayListExtensions.getCount(_mediaStreams);
                for (ICEMediaStream mediaStream : _mediaStreams) {
                    mediaStream.close(args.getReason(), new CallbackState(new SingleAction<Object>() {
                        public void invoke(Object state) {
                            try {

                                disconnectComplete(state);
                            } catch (Exception ex) {}
                        }
                    }, args.getReason()));
                }

                // update state
                _state = ICEAgentState.Inactive;
            }
        } catch (Exception ex) {
            // Only the call that owns _disconnectArgs raises down and clears it. A call refused
            // because another disconnect is running reports only its own completion, with the
            // exception.
            if (_disconnectArgs == args) {
                raiseDown(args.getReason());
            }
            raiseDisconnectComplete(args, ex);
            if (_disconnectArgs == args) {
                _disconnectArgs = null;
            }
        }
    }

    private void raiseDisconnectComplete(ICEDisconnectArgs args, Exception exception) {
        if (args.getOnComplete() != null) {
            ICEDisconnectCompleteArgs e = new ICEDisconnectCompleteArgs();
            e.setDynamicProperties(args.getDynamicProperties());
            e.setReason(args.getReason());
            e.setException(exception);

            args.getOnComplete().invoke(e);
        }
    }

    /**
     * The decrement and test run under _disconnectLock. Only the last stream's callback goes on,
     * raising down with the reason passed as its state, then completion with no exception, then
     * clearing _disconnectArgs.
     */
    private void disconnectComplete(Object state) {
        synchronized (_disconnectLock) {
            _disconnectsRemaining--;
            if (_disconnectsRemaining > 0) {
                return;
            }
        }

        // clean up
        raiseDown((String)state);
        raiseDisconnectComplete(_disconnectArgs, null);
        _disconnectArgs = null;
    }

    /**
     * Runs once, after both create and accept. The Inactive-to-Running guard stops a second entry.
     * It gathers candidates unless early mode already did, copies the peer's session ufrag and
     * password to every stream, and gives each stream all remote streams. It then starts the check
     * lists and thread and releases queued candidates.
     */
    private void doICE() throws Exception, TLSFatalAlert {
        //
        // Check that agent is initialized.
        //
        synchronized (_stateLock)
        {
            if (_state != ICEAgentState.Inactive)
            {
                return;
            }

            // set state
            _state = ICEAgentState.Running;
        }

        //
        // If early candidates aren't being used
        // ... gather candidates now.
        //
        if (!getEarlyCandidates()) {
            gatherCandidates();
        }

        try {
            //
            // Read peer ICE credentials.
            //
            for (SDPAttribute attribute : _acceptMessage.getSessionAttributes()) {
                if (attribute instanceof SDPIceUfragAttribute) {
                    String ufrag = ((SDPIceUfragAttribute) attribute).getUfrag();
                    for (ICEMediaStream stream : _mediaStreams) {
                        stream.setPeerUsername(ufrag);
                    }
                } else if (attribute instanceof SDPIcePasswordAttribute) {
                    String pwd = ((SDPIcePasswordAttribute) attribute).getPassword();
                    for (ICEMediaStream stream : _mediaStreams) {
                        stream.setPeerPassword(pwd);
                    }
                }
            }

            // populate remote streams
            ArrayList<ICEMediaStream> remoteStreams = new ArrayList<ICEMediaStream>();
            int mdLine = 0;
            // Remote streams are indexed by m-line position, which lines up with the index order
            // of _mediaStreams.
            for (SDPMediaDescription md : _acceptMessage.getMediaDescriptions()) {
                remoteStreams.add(ICEMediaStream.fromSDPMediaDescription(md, _acceptMessage, getServerAddresses(), mdLine++));
            }

            // initialize streams
            for (ICEMediaStream stream : _mediaStreams) {
                stream.initialize(remoteStreams.toArray(new ICEMediaStream[0]));
            }

            // start check list
            for (ICEMediaStream stream : _mediaStreams) {
                stream.getCheckList().setState(ICECheckListState.Running);
            }
            // The check thread starts only after every check list is Running, so it sees no stream
            // still in its earlier state.
            _checkThread.start();

            // process state
            synchronized (_peerReadyLock) {
                // The flag is set and the queue drained under _peerReadyLock. That matches the
                // locked path in raiseLocalCandidate, so no candidate is queued after this drain.
                _peerReady = true;
                for (ICELocalCandidateArgs args : _candidateArgsQueue) {
                    processCandidate(args.getCandidate());
                }
                _candidateArgsQueue.clear();
            }
        } catch (Exception ex) {
            // Any exception here leaves the agent Running and reports it only through a down event
            // that carries the exception's message.
            raiseDown(StringExtensions.concat("ICE processing failed. ", ex.getMessage()));
        }
    }

    /**
     * Returns -1 before Completing, or when no stream carries payloadType. It throws if the
     * matching stream is disabled. Otherwise it stamps the payload type onto the packet and
     * returns the stream's own result.
     */
    public int sendRTP(byte payloadType, RTPPacket packet) throws Exception {
        // not ready for streaming
        synchronized (_stateLock) {
            if ((_state != ICEAgentState.Completing) && (_state != ICEAgentState.Completed)) {
                return -1;
            }
        }

        // attempt to match to a stream
        ICEMediaStream mediaStream = getMediaStream(payloadType);
        if (mediaStream != null) {
            if (mediaStream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }
            packet.setPayloadType(payloadType);
            return mediaStream.sendRTP(packet);
        }

        // no stream
        return -1;
    }

    /**
     * Same routing rules as sendRTP, but the payload type only chooses the stream; the RTCP
     * packets are passed on unchanged.
     */
    public int sendRTCP(byte payloadType, RTCPPacket[] packets) throws Exception {
        // not ready for streaming
        synchronized (_stateLock) {
            if ((_state != ICEAgentState.Completing) && (_state != ICEAgentState.Completed)) {
                return -1;
            }
        }

        // attempt to match to a stream
        ICEMediaStream mediaStream = getMediaStream(payloadType);
        if (mediaStream != null) {
            if (mediaStream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }
            return mediaStream.sendRTCP(packets);
        }

        // no stream
        return -1;
    }

    private ICEMediaStream getMediaStream(byte payloadType) {
        // byte is signed, so payload types above 127 arrive negative. For example, (byte)200 is
        // -56, which returns null here instead of indexing the array.
        if (payloadType < 0 || payloadType >= _mediaStreamsByFormat.length) {
            return null;
        }
        return _mediaStreamsByFormat[payloadType];
    }

    long getTieBreaker() {
        return _tieBreaker;
    }

    private void setTieBreaker(long value) {
        _tieBreaker = value;
    }

    // Maps each RTP payload type to the media stream that carries it.
    private void buildMediaStreamsByFormat() {
        // When two streams list the same payload type, the stream later in the list takes the
        // slot. Types outside 0 to 127 are skipped.
        for (ICEMediaStream mediaStream : _mediaStreams) {
            for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats()) {
                if (mediaFormat.getRtpPayloadType() >= 0 && mediaFormat.getRtpPayloadType() < _mediaStreamsByFormat.length) {
                    _mediaStreamsByFormat[mediaFormat.getRtpPayloadType()] = mediaStream;
                }
            }
        }
    }
    
    /**
     * Returns the first Waiting pair of the first Running check list, in stream order and then
     * pair order, or null when none is waiting.
     */
    ICECandidatePair getWaitingCandidatePair() {
        for (ICEMediaStream mediaStream : _mediaStreams) {
            // if the media stream is running
            if (mediaStream.getCheckList().getState() == ICECheckListState.Running) {
                // return the first waiting candidate pair
                for (ICECandidatePair candidatePair : mediaStream.getCheckList().getCandidatePairs()) {
                    if (candidatePair.getState() == ICECandidatePairState.Waiting) {
                        return candidatePair;
                    }
                }
            }
        }
        return null;
    }

    VirtualAdapter[] getVirtualAdapters() {
        return _virtualAdapters;
    }

    void setVirtualAdapters(VirtualAdapter[] value) {
        _virtualAdapters = value;
    }
}
