/*
 * Routes STUN traffic for one host candidate over a real UdpSocket or, when that is null, a
 * VirtualUdpSocket. Outgoing requests are recorded in a pending map keyed by the Base64 of their
 * transaction ID, each with a TimeoutTimer that resends with growing delays until a response
 * arrives or the attempt limit is reached. Incoming datagrams are first unwrapped from relay data
 * indications. They then go to the matching pending request (validated into success or failure),
 * to the host candidate as a binding request, or to the host candidate as DTLS or plain data.
 * Nothing is received until startListening runs the receive loop, which listenReceiveComplete
 * re-enters after each asynchronous receive.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.HashMap;

class ICEMessageBroker {
    /**
     * Base delay given to TimeoutTimer.start for a request's first attempt. It is static, so every
     * broker shares it, and each later attempt doubles it.
     */
    private static int _retransmissionTimeout = 100;

    private UdpSocket _socket;
    /**
     * Used only when _socket is null: every send and receive checks getSocket() first, so a real
     * socket wins when both are supplied.
     */
    private VirtualUdpSocket _virtualSocket;
    /**
     * Requests waiting for a response, keyed by the Base64 of their transaction ID. Guarded by
     * _transactionsLock. Entries are added on each send attempt and removed by cleanup on success
     * or failure.
     */
    private HashMap<String, ICESendRequestArgs> _pendingTransactions = new HashMap<String, ICESendRequestArgs>();
    /**
     * Key under which each request's TimeoutTimer is stored in its dynamic values, so the
     * response, send-failure and cancel paths can find and stop it.
     */
    private String _timerKey = "fm.timer";
    private Object _transactionsLock = new Object();
    /**
     * Set once by startListening so that repeated calls do not start a second receive loop.
     */
    private boolean _listening = false;
    private Object _listeningLock = new Object();
    /**
     * Receive arguments built lazily on the first listen() and reused for every later receive, so
     * the three handlers are wired only once.
     */
    private UdpReceiveArgs _listenArgs = null;
    private SingleAction<UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;
    private SingleAction<UdpReceiveFailureArgs> _listenReceiveFailureEvent;
    private SingleAction<UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;
    /**
     * Destination for non-STUN data, DTLS packets and unmatched binding requests. The constructor
     * rejects null.
     */
    private ICEHostCandidate _hostCandidate;

    public ICEMessageBroker(final UdpSocket socket, final VirtualUdpSocket virtualSocket, final ICEHostCandidate hostCandidate) throws Exception,TLSFatalAlert {
        // Only one of the two sockets is required; a null for both is rejected before any field is
        // set.
        if (socket == null && virtualSocket == null) {
            throw new Exception("socket cannot be null.");
        }

        if (hostCandidate == null) {
            throw new Exception("hostCandidate cannot be null.");
        }

        setSocket(socket);
        setVirtualSocket(virtualSocket);
        _hostCandidate = hostCandidate;

        // Each handler is wrapped so that exceptions it throws are caught and dropped instead of
        // reaching the socket's callback code.
        _listenReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>() {
            public void invoke(UdpReceiveSuccessArgs e) {
                try {
                    listenReceiveSuccess(e);
                }
                catch (Exception ignored) { }
            }
        };

        _listenReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>() {
            public void invoke(UdpReceiveFailureArgs e) {
                try {
                    listenReceiveFailure(e);
                }
                catch (Exception ignored) { }
            }
        };

        _listenReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>() {
            public void invoke(UdpReceiveCompleteArgs e) {
                try {
                    listenReceiveComplete(e);
                }
                catch (Exception ignored) { }
            }
        };
    }

    public UdpSocket getSocket() {
        return _socket;
    }

    private void cleanup(STUNMessage request) {
        // Uses the same Base64 key derivation as sendRequest. A missing key is a no-op, so cleanup
        // can run on a request that was already removed.
        String key = Convert.toBase64String(request.getTransactionId());

        synchronized (_transactionsLock) {
            if (_pendingTransactions.containsKey(key)) {
                HashMapExtensions.remove(_pendingTransactions, key);
            }
        }
    }

    /**
     * Keeps receiving while either socket is open. A false result from listen() ends this loop;
     * listenReceiveComplete, set as the receive's completion handler, calls doListen again to
     * resume.
     */
    private void doListen() throws Exception {
        while ((getSocket() != null && !getSocket().getIsClosed()) || (getVirtualSocket() != null && !getVirtualSocket().getIsClosed())) {
            if (!listen()) {
                break;
            }
        }
    }

    /**
     * Returns true when a packet was handled inline and the loop should continue, and false when
     * the loop should stop and wait for callbacks.
     */
    private boolean listen() throws Exception {
        try {
            if (_listenArgs == null) {
                UdpReceiveArgs args = new UdpReceiveArgs(null);
                args.setOnSuccess(_listenReceiveSuccessEvent);
                args.setOnFailure(_listenReceiveFailureEvent);
                args.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = args;
            }

            UdpReceiveSuccessArgs receiveSuccessArgs = null;
            UdpReceiveFailureArgs receiveFailureArgs = null;
            UdpReceiveCompleteArgs receiveCompleteArgs = null;

            if (getSocket() != null) {
                boolean result;

                Holder<UdpReceiveSuccessArgs> successHolder = new Holder<UdpReceiveSuccessArgs>(receiveSuccessArgs);
                Holder<UdpReceiveFailureArgs> failureHolder = new Holder<UdpReceiveFailureArgs>(receiveFailureArgs);
                Holder<UdpReceiveCompleteArgs> completeHolder = new Holder<UdpReceiveCompleteArgs>(receiveCompleteArgs);
                // The holders carry out whatever the socket filled in when receiveAsync completes
                // immediately. Their initial values are all null.
                result = getSocket().receiveAsync(_listenArgs, successHolder, failureHolder, completeHolder);
                receiveSuccessArgs = successHolder.getValue();
                receiveFailureArgs = failureHolder.getValue();
                receiveCompleteArgs = completeHolder.getValue();

                if (!result) {
                    return false;
                }

                // An inline completion is dispatched here by hand, to the success handler when
                // success arguments came back and otherwise to the failure handler.
                if (receiveSuccessArgs != null) {
                    _listenReceiveSuccessEvent.invoke(receiveSuccessArgs);
                    return true;
                } else {
                    _listenReceiveFailureEvent.invoke(receiveFailureArgs);
                    return true;
                }
            } else {
                // On the virtual socket the receive is only started; results arrive through the
                // handlers on _listenArgs, so the loop stops here.
                getVirtualSocket().receiveAsync(_listenArgs);
                return false;
            }
        } catch (Exception ex) {
            // After an exception the loop continues only if a socket is still open, so a closed
            // socket ends listening without rethrowing.
            return (getSocket() != null && !getSocket().getIsClosed()) || (getVirtualSocket() != null && !getVirtualSocket().getIsClosed());
        }
    }

    private void listenReceiveComplete(UdpReceiveCompleteArgs e) throws Exception {
        // Resumes the receive loop once an asynchronous receive finishes.
        doListen();
    }

    private void listenReceiveFailure(UdpReceiveFailureArgs e) {

    }

    /**
     * Classifies one received datagram after unwrapping any relay data indication, then hands it
     * to a pending request, the host candidate or nowhere.
     */
    private void listenReceiveSuccess(UdpReceiveSuccessArgs e) throws Exception,TLSFatalAlert {
        STUNMessage message;
        byte[] buffer = e.getBuffer();
        TransportAddress address = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());
        boolean relayed = false;

        Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
        Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
        BooleanHolder relayedHolder = new BooleanHolder(relayed);
        // postProcess may replace the buffer and address with the relayed payload and peer
        // address, and sets relayed to match. Later steps use only these replaced values.
        message = postProcess(buffer, address, bufferHolder, addressHolder, relayedHolder);
        buffer = bufferHolder.getValue();
        address = addressHolder.getValue();
        relayed = relayedHolder.getValue();

        if (message == null) {
            // A null message means the bytes did not parse as STUN. The first byte then decides
            // the route: 23 falls in 20..63 and goes to raiseOnDtls. Java bytes are signed, so a
            // first byte of 0x80 reads as -128 and goes to raiseOnData.
            if (ArrayExtensions.getLength(buffer) > 0 && buffer[0] >= 20 && buffer[0] <= 63) {
                // DTLS packet.
                raiseOnDtls(buffer, address, relayed, e.getDiscardedPacketCount());
            } else {
                // Not a STUN packet.
                raiseOnData(buffer, address, relayed, e.getDiscardedPacketCount());
            }
        } else {
            String key = Convert.toBase64String(message.getTransactionId());
            ICESendRequestArgs args = null;

            // Only the lookup is under the lock; the callbacks below run outside it, so user
            // handlers can call back into the broker without holding _transactionsLock.
            synchronized (_transactionsLock) {
                Holder<ICESendRequestArgs> argsHolder = new Holder<ICESendRequestArgs>(args);
                HashMapExtensions.tryGetValue(_pendingTransactions, key, argsHolder);
                args = argsHolder.getValue();
            }

            // With no pending request for this transaction ID, only binding requests are passed
            // on; any other unmatched STUN message is dropped.
            if (args == null) {
                if (message instanceof STUNBindingRequest) {
                    raiseOnRequest(message, address, relayed, e.getDiscardedPacketCount());
                }
            } else {
                TimeoutTimer timer = (TimeoutTimer)args.getDynamicValue(_timerKey);

                // Success and complete are raised only when timer.stop() returns true. The
                // send-failure path and sendRequest's catch use the same check on the same timer.
                if (timer.stop()) {
                    raiseSendRequestSuccess(args, message, address, e.getDiscardedPacketCount());
                    raiseSendRequestComplete(args);
                }
            }
        }
    }

    /**
     * Parses the buffer as STUN. For a data indication it outputs the inner payload, the XOR peer
     * address and relayed true, and returns the parse of that payload. Otherwise it outputs the
     * inputs unchanged with relayed false.
     */
    private STUNMessage postProcess(byte[] buffer, TransportAddress address, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress, BooleanHolder relayed) {
        STUNMessage message = null;

        try {
            // A parse that throws leaves message null. The catch then falls through to the reset
            // below, so the caller treats the bytes as non-STUN.
            message = STUNMessage.parseBytes(buffer);

            if (message instanceof STUNDataIndication) {
                STUNDataAttribute data = ((STUNDataIndication)message).getData();
                STUNXorPeerAddressAttribute xorPeerAddress = ((STUNDataIndication)message).getXorPeerAddress();
                newBuffer.setValue(data.getData());
                newAddress.setValue(new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort()));
                relayed.setValue(true);
                // If parsing the inner payload throws, message still holds the data indication,
                // and it is returned along with the original buffer and address.
                return STUNMessage.parseBytes(newBuffer.getValue());
            }
        }
        catch(Exception ignored){}

        newBuffer.setValue(buffer);
        newAddress.setValue(address);
        relayed.setValue(false);
        return message;
    }

    /**
     * With a relay, the payload is wrapped in a send indication addressed to the real peer, and
     * the datagram goes to the relay instead. Without one, buffer and address pass through
     * unchanged.
     */
    private void preProcess(byte[] buffer, TransportAddress address, TransportAddress relay, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress) throws Exception {
        if (relay != null) {
            STUNSendIndication indication = new STUNSendIndication();
            // The XOR peer address attribute is built with the indication's own transaction ID,
            // which the XOR encoding of the address uses.
            indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), indication.getTransactionId()));
            indication.setData(new STUNDataAttribute(buffer));
            newBuffer.setValue(indication.getBytes());
            newAddress.setValue(relay);
        } else {
            newBuffer.setValue(buffer);
            newAddress.setValue(address);
        }
    }

    private void raiseOnData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) throws Exception {
        if (_hostCandidate != null) {
            _hostCandidate.raiseData(data, remoteAddress, relayed, discardedPacketCount);
        }
    }

    private void raiseOnDtls(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) {
        if (_hostCandidate != null) {
            _hostCandidate.raiseDtls(data, remoteAddress, relayed, discardedPacketCount);
        }
    }

    private void raiseOnRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) throws Exception,TLSFatalAlert {
        if (_hostCandidate != null) {
            _hostCandidate.raiseRequest(request, remoteAddress, relayed, discardedPacketCount);
        }
    }

    /**
     * Gives the caller's before-send handler a chance to cancel this attempt. It returns false
     * only if the handler set cancel; with no handler the send always proceeds.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs) {
        if (sendRequestArgs.getOnBeforeSend() != null) {
            ICESendRequestBeforeSendArgs p = new ICESendRequestBeforeSendArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            // Cancel starts false, so a handler that leaves it alone lets the attempt go ahead.
            p.setCancel(false);
            sendRequestArgs.getOnBeforeSend().invoke(p);
            // The handler runs before every attempt, including each retransmission from
            // sendRequestTimeoutCallback, so it can stop a request partway through its retries.
            return !p.getCancel();
        }

        return true;
    }

    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs) {
        if (sendRequestArgs.getOnComplete() != null) {
            ICESendRequestCompleteArgs p = new ICESendRequestCompleteArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            sendRequestArgs.getOnComplete().invoke(p);
        }
    }

    /**
     * Removes the pending entry before notifying, so a late response to this transaction ID is no
     * longer matched. stopped is true only when the before-send handler cancelled the request.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception ex, boolean stopped) {
        cleanup(sendRequestArgs.getRequest());

        if (sendRequestArgs.getOnFailure() != null) {
            ICESendRequestFailureArgs p = new ICESendRequestFailureArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            p.setException(ex);
            p.setStopped(stopped);
            sendRequestArgs.getOnFailure().invoke(p);
        }
    }

    /**
     * Validates the response first; an invalid one is reported through raiseSendRequestFailure
     * instead. Neither branch raises complete; the caller does that afterwards.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress, int discardedPacketCount) {
        Exception ex = validateResponse(sendRequestArgs, response, remoteAddress);

        if (ex == null) {
            // The pending entry is removed before the success handler runs, so a duplicate
            // response finds no entry and is treated as unmatched.
            cleanup(sendRequestArgs.getRequest());

            if (sendRequestArgs.getOnSuccess() != null) {
                ICESendRequestSuccessArgs p = new ICESendRequestSuccessArgs();
                p.setMessageBroker(this);
                p.setRequest(sendRequestArgs.getRequest());
                p.setAddress(sendRequestArgs.getAddress());
                p.setAttempt(sendRequestArgs.getAttempt());
                p.setTurnRelay(sendRequestArgs.getTurnRelay());
                p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                p.setResponse(response);
                p.setRemoteAddress(remoteAddress);
                p.setDiscardedPacketCount(discardedPacketCount);
                sendRequestArgs.getOnSuccess().invoke(p);
            }
        } else {
            raiseSendRequestFailure(sendRequestArgs, ex, false);
        }
    }

    /**
     * Response sends have no timer and no pending entry; complete follows both success and
     * failure.
     */
    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs) {
        if (sendResponseArgs.getOnComplete() != null) {
            ICESendResponseCompleteArgs p = new ICESendResponseCompleteArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnComplete().invoke(p);
        }
    }

    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex) {
        if (sendResponseArgs.getOnFailure() != null) {
            ICESendResponseFailureArgs p = new ICESendResponseFailureArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            p.setException(ex);
            sendResponseArgs.getOnFailure().invoke(p);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs) {
        if (sendResponseArgs.getOnSuccess() != null) {
            ICESendResponseSuccessArgs p = new ICESendResponseSuccessArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnSuccess().invoke(p);
        }
    }

    /**
     * Sends raw data synchronously and returns whatever the chosen socket's send returns. With a
     * relay the data is wrapped in a send indication first. A null buffer or address is rejected
     * before anything is sent.
     */
    public int sendData(byte[] buffer, TransportAddress address, TransportAddress relay) throws Exception {
        if (buffer == null) {
            throw new Exception("buffer cannot be null.");
        }

        if (address == null) {
            throw new Exception("address cannot be null.");
        }

        Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
        Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
        preProcess(buffer, address, relay, bufferHolder, addressHolder);
        buffer = bufferHolder.getValue();
        address = addressHolder.getValue();

        if (getSocket() != null) {
            return getSocket().send(buffer, address.getIPAddress(), address.getPort());
        } else {
            return getVirtualSocket().send(buffer, address.getIPAddress(), address.getPort());
        }
    }

    /**
     * Runs one attempt of a request: the before-send check, a retransmission timer, registration
     * in the pending map, then an asynchronous send. On a timeout, sendRequestTimeoutCallback
     * calls this again with the same arguments and the attempt count raised.
     */
    public void sendRequest(final ICESendRequestArgs sendRequestArgs) throws Exception {
        if (sendRequestArgs == null) {
            throw new Exception("sendRequestArgs cannot be null.");
        }

        if (raiseSendRequestBeforeSend(sendRequestArgs)) {
            // Exponential backoff; the exponent is capped at 16.
            int exponent = fm.Math.min(sendRequestArgs.getAttempt(), 16);

            final TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>() {
                public void invoke(Object state) {
                    try {
                        sendRequestTimeoutCallback(state);
                    }
                    catch (Exception ignored) { }
                }
            } , sendRequestArgs);

            // With the base of 100, attempt 0 waits 100, attempt 3 waits 100 * 8 = 800, and any
            // attempt of 16 or more waits 100 * 65536 = 6553600.
            timer.start(_retransmissionTimeout * (int)fm.Math.pow(2, exponent));

            // The timer is stored before the entry is put in the map, so a response matched
            // through the map finds a timer to stop. A retry overwrites both the timer and the map
            // entry under the same key.
            sendRequestArgs.setDynamicValue(_timerKey, timer);

            try {
                String key = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());

                synchronized (_transactionsLock) {
                    HashMapExtensions.getItem(_pendingTransactions).put(key, sendRequestArgs);
                }

                byte[] bytes = sendRequestArgs.getRequest().getBytes();
                TransportAddress address = sendRequestArgs.getAddress();

                Holder<byte[]> bytesHolder = new Holder<byte[]>(bytes);
                Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
                preProcess(bytes, address, sendRequestArgs.getTurnRelay(), bytesHolder, addressHolder);
                bytes = bytesHolder.getValue();
                address = addressHolder.getValue();

                if (getSocket() != null) {
                    UdpSendArgs args = new UdpSendArgs(bytes, address.getIPAddress(), address.getPort(), sendRequestArgs);

                    args.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                        public void invoke(UdpSendFailureArgs e) {
                            try {
                                sendRequestFailure(e);
                            }
                            catch (Exception ignored) { }
                        }
                    });

                    getSocket().sendAsync(args);
                } else {
                    UdpSendArgs args = new UdpSendArgs(bytes, address.getIPAddress(), address.getPort(), sendRequestArgs);

                    args.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                        public void invoke(UdpSendFailureArgs e) {
                            try {
                                sendRequestFailure(e);
                            }
                            catch (Exception ignored) { }
                        }
                    });

                    getVirtualSocket().sendAsync(args);
                }
            } catch (Exception exception) {
                if (timer.stop()) {
                    raiseSendRequestFailure(sendRequestArgs, new Exception(StringExtensions.format("Could not begin sending request. {0}", exception.getMessage()), exception), false);
                    raiseSendRequestComplete(sendRequestArgs);
                }
            }
        } else {
            // A cancelled request is reported as a failure with stopped set to true, followed by
            // complete. It never enters the pending map or starts a timer.
            raiseSendRequestFailure(sendRequestArgs, new Exception("Request stopped before sending."), true);
            raiseSendRequestComplete(sendRequestArgs);
        }
    }

    /**
     * The state is the ICESendRequestArgs passed into UdpSendArgs, and the timer is the one stored
     * under _timerKey for the current attempt.
     */
    private void sendRequestFailure(UdpSendFailureArgs e) {
        ICESendRequestArgs state = (ICESendRequestArgs)e.getState();
        TimeoutTimer timer = (TimeoutTimer)state.getDynamicValue(_timerKey);

        if (timer.stop()) {
            raiseSendRequestFailure(state, new Exception(StringExtensions.format("Could not end sending request. {0}", e.getException().getMessage()), e.getException()), false);
            raiseSendRequestComplete(state);
        }
    }

    /**
     * Handles expiry of a request's timer. With maxAttempts 3, a timeout while the attempt is 3
     * sets it to 4 and reports "Request timed out.", while a timeout at attempt 2 sets it to 3 and
     * resends. A maxAttempts of 0 or less means no limit.
     */
    private void sendRequestTimeoutCallback(Object state) throws Exception {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)state;

        int nextAttempt = sendRequestArgs.getAttempt() + 1;
        if (sendRequestArgs.getMaxAttempts() > 0 && sendRequestArgs.getAttempt() >= sendRequestArgs.getMaxAttempts()) {
            sendRequestArgs.setAttempt(nextAttempt);
            raiseSendRequestFailure(sendRequestArgs, new Exception("Request timed out."), false);
            raiseSendRequestComplete(sendRequestArgs);
        } else {
            sendRequestArgs.setAttempt(nextAttempt);
            sendRequest(sendRequestArgs);
        }
    }

    /**
     * Sends one response asynchronously, wrapping it for the relay when one is set. Completion is
     * reported through the response callbacks, with complete always raised after success or
     * failure.
     */
    public void sendResponse(final ICESendResponseArgs sendResponseArgs) throws Exception {
        if (sendResponseArgs == null) {
            throw new Exception("sendResponseArgs cannot be null.");
        }

        try {
            byte[] bytes = sendResponseArgs.getResponse().getBytes();
            TransportAddress address = sendResponseArgs.getAddress();

            Holder<byte[]> bytesHolder = new Holder<byte[]>(bytes);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
            preProcess(bytes, address, sendResponseArgs.getTurnRelay(), bytesHolder, addressHolder);
            bytes = bytesHolder.getValue();
            address = addressHolder.getValue();

            if (getSocket() != null) {
                UdpSendArgs args = new UdpSendArgs(bytes, address.getIPAddress(), address.getPort(), sendResponseArgs);

                args.setOnSuccess(new SingleAction<UdpSendSuccessArgs>() {
                    public void invoke(UdpSendSuccessArgs e) {
                        try {
                            sendResponseSuccess(e);
                        }
                        catch (Exception ignored) { }
                    }
                });

                args.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                    public void invoke(UdpSendFailureArgs e) {
                        try {
                            sendResponseFailure(e);
                        }
                        catch (Exception ignored) { }
                    }
                });

                getSocket().sendAsync(args);
            } else {
                UdpSendArgs args = new UdpSendArgs(bytes, address.getIPAddress(), address.getPort(), sendResponseArgs);

                args.setOnSuccess(new SingleAction<UdpSendSuccessArgs>() {
                    public void invoke(UdpSendSuccessArgs e) {
                        try {
                            sendResponseSuccess(e);
                        }
                        catch (Exception ignored) { }
                    }
                });

                args.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                    public void invoke(UdpSendFailureArgs e) {
                        try {
                            sendResponseFailure(e);
                        }
                        catch (Exception ignored) { }
                    }
                });

                getVirtualSocket().sendAsync(args);
            }

        } catch (Exception exception) {
            // Failures before the send starts, such as encoding, are reported here. Late failures
            // go through sendResponseFailure.
            raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not begin sending response. {0}", exception.getMessage()), exception));
            raiseSendResponseComplete(sendResponseArgs);
        }
    }

    private void sendResponseFailure(UdpSendFailureArgs e) {
        // The state is the ICESendResponseArgs given to UdpSendArgs in sendResponse.
        ICESendResponseArgs state = (ICESendResponseArgs)e.getState();

        raiseSendResponseFailure(state, new Exception(StringExtensions.format("Could not end sending response. {0}", e.getException().getMessage()), e.getException()));
        raiseSendResponseComplete(state);
    }

    private void sendResponseSuccess(UdpSendSuccessArgs e) {
        ICESendResponseArgs state = (ICESendResponseArgs)e.getState();

        raiseSendResponseSuccess(state);
        raiseSendResponseComplete(state);
    }

    private void setSocket(UdpSocket value) {
        _socket = value;
    }

    public VirtualUdpSocket getVirtualSocket() {
        return _virtualSocket;
    }

    private void setVirtualSocket(VirtualUdpSocket value) {
        _virtualSocket = value;
    }

    /**
     * Only the first call starts the receive loop; later calls return at once. The lock covers
     * only the flag, and doListen runs on the calling thread outside it.
     */
    public void startListening() throws Exception {
        synchronized (_listeningLock) {
            if (_listening) {
                return;
            }

            _listening = true;
        }

        doListen();
    }

    /**
     * Returns null for a valid response, or an exception describing why it is not. The checks run
     * in order: the response type for binding requests, then the transaction ID, then the error
     * code.
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress) {
        if (sendRequestArgs.getRequest() instanceof STUNBindingRequest && !(response instanceof STUNBindingResponse)) {
            return new STUNInvalidResponseTypeException("Response type is invalid.");
        }

        // Compares byte by byte over the request's transaction ID length. A match on every byte is
        // required.
        for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++) {
            if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i]) {
                return new STUNInvalidTransactionIdException("Response transaction ID does"
                        + " not match request transaction ID.");
            }
        }

        // An error response is never valid. A known code maps to its specific STUNException, and a
        // missing attribute or an unknown code gets its own exception type.
        if (response.getMessageType() == STUNMessageType.ErrorResponse) {
            STUNErrorCodeAttribute errorCode = response.getErrorCode();

            if (errorCode == null) {
                return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }

            // A null from createException means the code is not one it recognizes, and the numeric
            // code is then carried in the unknown-code exception.
            STUNException exception = STUNException.createException(errorCode.getCode(), response);
            if (exception != null) {
                return exception;
            } else {
                return new STUNUnknownErrorCodeException(StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(errorCode.getCode())), errorCode.getCode());
            }
        }

        return null;
    }
}
