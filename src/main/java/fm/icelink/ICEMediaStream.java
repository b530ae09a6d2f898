/*
 * Runs one negotiated media stream of an ICE session. It gathers local host candidates on random
 * even ports, asks STUN and TURN servers for server-reflexive and relayed candidates, and feeds
 * every new candidate pair into its check list. SDP media descriptions are parsed into streams and
 * streams are written back to SDP; initialize matches a local stream to the remote one and settles
 * on SDES keys, a null cipher or a DTLS handshake still to come. Once pairs are nominated, RTP,
 * RTCP and DTLS records go out over the highest-priority nominated pair, which
 * lockActiveCandidatePair can freeze, and incoming data is decrypted and handed to the owning
 * ICEAgent. The agent and certificate must be set before DTLS setup, and close stops keep-alives
 * before it closes the sockets.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.Dynamic;
import fm.Guid;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.ManagedThread;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.StringExtensions;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.Objects;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.SRTPProtectionProfile;

/**
 * Fields are spread through the class body. The DTLS fields only matter after
 * initializeEncryption(true) has built a client or server and startDtls has launched the handshake
 * thread; the SDES path uses only the crypto attributes and the encryptor.
 */
class ICEMediaStream extends Dynamic
{
    /**
     * Assigned by doDtls when the handshake completes. close shuts it down and clears it before
     * anything else is torn down.
     */
    private DTLSTransport _dtlsConnection;
    /**
     * Filled either by initializeEncryption(true) from the local certificate or, for a stream
     * parsed from SDP, by setFingerprintAttribute. getFingerprintAttribute returns an attribute
     * only when both the hash name and the fingerprint are non-null.
     */
    private String _dtlsLocalFingerprint;
    private String _dtlsLocalFingerprintAlgorithm;
    /**
     * Set by setRemoteFingerprintAttribute and compared by verifyRemoteCertificate during the
     * handshake. They must be set before startDtls, or certificate verification has nothing to
     * compare against.
     */
    private String _dtlsRemoteFingerprint;
    private String _dtlsRemoteFingerprintAlgorithm;

    /**
     * Bridges the handshake to ICE. Outgoing records leave through sendDTLS over the active
     * candidate pair, and incoming records are pushed in by raiseDtls.
     */
    private DTLSUdpTransport _dtlsTransport;

    private Certificate _certificate;
    private ICECheckList _checkList;

    /**
     * Adds a local candidate to the component and queues each pair it creates. This is the path
     * for host, server-reflexive and relayed candidates found during discovery.
     */
    public void addCandidate(ICECandidate value)
    {
        ICECandidatePair[] candidatePairs = null;

        Holder<ICECandidatePair[]> newPairs = new Holder<ICECandidatePair[]>(candidatePairs);
        // The component fills newPairs as an out parameter; the return value tells whether the
        // candidate was not already known.
        boolean isNew = getComponent().addCandidate(value, getAgent(), newPairs);
        candidatePairs = newPairs.getValue();

        // A duplicate candidate yields no pairs to add, so the check list only grows for new
        // candidates.
        if (isNew)
        {
            for (ICECandidatePair pair : candidatePairs)
            {
                getCheckList().addCandidatePair(pair);
            }
        }
    }

    public void addMediaFormat(ICEMediaFormat mediaFormat)
    {
        _mediaFormats.add(mediaFormat);
    }

    /**
     * Pairs a remote candidate with the local ones using the agent's current role. Unlike
     * addCandidate, every pair the component returns is queued, with no new-or-not test.
     */
    public void addRemoteCandidate(ICECandidate value)
    {
        ICECandidatePair[] pairs = getComponent().addRemoteCandidate(value, getAgent().getRole());

        for (ICECandidatePair pair : pairs)
        {
            getCheckList().addCandidatePair(pair);
        }
    }

    /**
     * Maps each adapter speed linearly onto 0..65535 and then nudges values until no two
     * candidates share one. Example: speeds 100, 600 and 1100 give min 100, diff 1000 and a ratio
     * of 65.535, so 600 becomes (int)(500 * 65.535) = 32767. With an empty array the loops do
     * nothing and min and max stay at -1.
     */
    private void assignLocalPreferencesToHostCandidates(ICEHostCandidate[] hostCandidates) throws Exception
    {
        long[] speeds;

        long speed;
        long minSpeed = -1L;
        long maxSpeed = -1L;

        // Get the speeds and find the range.
        speeds = new long[ArrayExtensions.getLength(hostCandidates)];

        for (int i = 0; i < ArrayExtensions.getLength(hostCandidates); i++)
        {
            speed = hostCandidates[i].getAdapterSpeed();
            speeds[i] = speed;

            // -1 marks "not yet seen", so the first candidate sets both bounds.
            if (minSpeed == -1L || speed < minSpeed)
            {
                minSpeed = speed;
            }

            if (maxSpeed == -1L || speed > maxSpeed)
            {
                maxSpeed = speed;
            }
        }

        // Normalize and assign.
        int max = 0xffff;
        long speedOffset;
        double ratio = 0.0d;
        long diff = (maxSpeed - minSpeed);

        // When every speed is equal, or there is one candidate, diff is 0 and the ratio stays 0.0;
        // the branch below then gives all of them 65535 before de-duplication.
        if (diff > 0)
        {
            ratio = (double)max / (double)diff;
        }

        // Keys are the preferences written as strings; the values are placeholders used only to
        // mark a preference as taken.
        TLSDictionary<Object> reservedPreferences = new TLSDictionary<Object>();

        for (ICEHostCandidate hostCandidate : hostCandidates)
        {
            speedOffset = (hostCandidate.getAdapterSpeed() - minSpeed);

            if (ratio == 0.0d)
            {
                hostCandidate.setLocalPreference(max);
            } else
            {
                hostCandidate.setLocalPreference((int)(speedOffset * ratio));
            }

            // Make sure every preference value is unique.
            boolean decrement = true;

            // A collision walks the value downward, for example three equal speeds become 65535,
            // 65534 and 65533. Reaching 0 flips the direction to upward for the rest of that
            // candidate's walk, so the value never goes negative.
            while (reservedPreferences.containsKey(IntegerExtensions.toString(hostCandidate.getLocalPreference())))
            {
                if (hostCandidate.getLocalPreference() == 0)
                {
                    decrement = false;
                }

                hostCandidate.setLocalPreference(decrement ? hostCandidate.getLocalPreference() - 1 : hostCandidate.getLocalPreference() + 1);
            }

            reservedPreferences.set(IntegerExtensions.toString(hostCandidate.getLocalPreference()), new Object());
        }
    }

    /**
     * Shuts the stream down in a fixed order: DTLS connection, an RTCP BYE to the peer, then
     * keep-alives of the nominated pairs, and last the host sockets. The caller's state runs only
     * after the sockets are closed, either directly or from the final keep-alive callback.
     */
    public void close(String reason, CallbackState state) throws Exception
    {
        if (_dtlsConnection != null)
        {
            _dtlsConnection.close();
            _dtlsConnection = null;
        }

        // The BYE goes out before the keep-alives stop, while the active pair still has a route
        // and, when DTLS is in use, the encryptor is still in place.
        sendBye(reason);

        ICECandidatePair[] pairs = getNominatedCandidatePairs();

        // Wait for keep alives to stop.
        _closeRemaining = ArrayExtensions.getLength(pairs);

        if (_closeRemaining > 0)
        {
            for (ICECandidatePair pair : pairs)
            {
                // The caller's state is passed as the second CallbackState argument, and
                // closeStopKeepAliveComplete casts its parameter back to CallbackState. Exceptions
                // from that path are dropped.
                pair.stopKeepAlive(new CallbackState(new SingleAction<Object>()
                {
                    public void invoke(Object param)
                    {
                        try
                        {
                            closeStopKeepAliveComplete(param);
                        } catch (Exception ex)
                        {

                        }
                    }
                }, state));
            }
        } else
        {
            // With no nominated pairs there is nothing to wait for, so the sockets are closed
            // right away on the caller's thread.
            closeHostCandidates(state);
        }
    }

    /**
     * Marks the stream completed first, so STUN and TURN failure handlers that check getCompleted
     * stop retrying, then closes each host candidate's real socket, or its virtual socket when
     * there is no real one.
     */
    private void closeHostCandidates(CallbackState state)
    {
        setCompleted(true);

        for (ICEHostCandidate hostCandidate : getComponent().getHostCandidates())
        {
            // Each close is wrapped on its own, so one failing socket does not keep the others
            // open or skip the callback.
            try
            {
                if (hostCandidate.getSocket() != null)
                {
                    hostCandidate.getSocket().close();
                } else
                {
                    hostCandidate.getVirtualSocket().close();
                }
            } catch (Exception ex)
            {

            }
        }

        if (state != null)
        {
            state.execute();
        }
    }

    /**
     * Called once per stopped keep-alive. The decrement and the test share _closeLock because the
     * callbacks can arrive on different threads; only the call that brings the count to zero goes
     * on.
     */
    private void closeStopKeepAliveComplete(Object param)
    {
        synchronized (_closeLock)
        {
            _closeRemaining--;

            if (_closeRemaining > 0)
            {
                return;
            }
        }

        CallbackState state = (CallbackState)(param);

        closeHostCandidates(state);
    }

    /**
     * Gathers host candidates for every local address, assigns their preferences, adds and
     * announces them, then starts listening and asks the first configured server for a binding and
     * a TURN allocation per host candidate. Server results arrive later through the success
     * callbacks.
     */
    public void discoverCandidates(ICELocalAddress[] localAddresses, final String turnUserName, final String turnRealm, final String turnPassword) throws Exception, TLSFatalAlert
    {
        ArrayList<ICEHostCandidate> hostCandidates = new ArrayList<ICEHostCandidate>();

        // Gather host candidates.
        for (ICELocalAddress localAddress : localAddresses)
        {
            try
            {
                // A failure on one address is logged and skipped, so the other addresses still
                // yield candidates.
                ArrayListExtensions.addRange(hostCandidates, gatherHostCandidates(localAddress));
            } catch (Exception ex)
            {
                Log.warn(StringExtensions.format(
                        "Could not gather host candidates from {0}.",
                        localAddress.toString()
                ), ex);
            }
        }

        // Assign host candidate local preferences.
        assignLocalPreferencesToHostCandidates(hostCandidates.toArray(new ICEHostCandidate[0]));

        // Add host candidates.
        for (ICEHostCandidate hostCandidate : hostCandidates)
        {
            addCandidate(hostCandidate);
        }

        // Raise local candidates.
        for (ICEHostCandidate hostCandidate : hostCandidates)
        {
            raiseLocalCandidate(hostCandidate);
        }

        // Bind and allocate.
        for (ICEHostCandidate hostCandidate : hostCandidates)
        {
            // Listen for STUN requests.
            hostCandidate.getMessageBroker().startListening();

            // STUN+TURN.
            if (ArrayExtensions.getLength(getServerAddresses()) > 0)
            {
                // Bind.
                ICEServerBindArgs bindArgs = new ICEServerBindArgs(getServerAddresses()[0], hostCandidate);
                // Both bind and allocate can report the same server-reflexive address;
                // discoverCandidatesServerBindSuccess and discoverCandidatesServerAllocateSuccess
                // use isRedundant so only the first one is added. Exceptions from the handler are
                // dropped.
                bindArgs.setOnSuccess(new SingleAction<ICEServerBindSuccessArgs>()
                {
                    public void invoke(ICEServerBindSuccessArgs param)
                    {
                        try
                        {
                            discoverCandidatesServerBindSuccess(param);
                        } catch (Exception ex)
                        {

                        }
                    }
                });
                serverBind(bindArgs);

                // Allocate.
                ICEServerAllocateArgs allocateArgs = new ICEServerAllocateArgs(getServerAddresses()[0], hostCandidate, turnUserName, turnRealm, turnPassword);
                allocateArgs.setOnSuccess(new SingleAction<ICEServerAllocateSuccessArgs>()
                {
                    public void invoke(ICEServerAllocateSuccessArgs param)
                    {
                        try
                        {
                            discoverCandidatesServerAllocateSuccess(param);
                        } catch (Exception ex)
                        {

                        }
                    }
                });
                serverAllocate(allocateArgs);
            }
        }
    }

    /**
     * Handles a TURN allocation: each of the two candidates is added, registered with the
     * keep-alive and raised, unless a candidate with the same redundancy key is already in the
     * component.
     */
    private void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs e) throws Exception
    {
        if (!isRedundant(e.getServerReflexiveCandidate()))
        {
            addCandidate(e.getServerReflexiveCandidate());
            getKeepAlive().addServerReflexiveCandidate(e.getServerReflexiveCandidate());
            raiseLocalCandidate(e.getServerReflexiveCandidate());
        }

        if (!isRedundant(e.getRelayedCandidate()))
        {
            addCandidate(e.getRelayedCandidate());
            getKeepAlive().addRelayedCandidate(e.getRelayedCandidate());
            raiseLocalCandidate(e.getRelayedCandidate());
        }
    }

    /**
     * Handles a STUN binding the same way as an allocation, but only a server-reflexive candidate
     * is produced.
     */
    private void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs e) throws Exception
    {
        if (!isRedundant(e.getServerReflexiveCandidate()))
        {
            addCandidate(e.getServerReflexiveCandidate());
            getKeepAlive().addServerReflexiveCandidate(e.getServerReflexiveCandidate());
            raiseLocalCandidate(e.getServerReflexiveCandidate());
        }
    }

    /**
     * Runs the DTLS handshake on the background thread started by startDtls, then derives the SRTP
     * keys from it. The _dtlsIsServer flag set in initializeEncryption picks the server or client
     * side.
     */
    private void doDtls(ManagedThread thread) throws Exception, TLSFatalAlert
    {
        thread.loopBegin();

        try
        {
            // Both are taken from whichever side ran, so the key extraction below does not depend
            // on the role.
            TLSContext dtlsContext;
            int protectionProfile;

            if (_dtlsIsServer)
            {
                // Handshake.
                Log.debug("Starting DTLS server key exchange.");
                DTLSServerProtocol serverProtocol = new DTLSServerProtocol();
                Log.debug("Accepting DTLS client connection.");
                _dtlsConnection = serverProtocol.accept(_dtlsServer, _dtlsTransport);
                Log.debug("Accepted DTLS client connection.");

                dtlsContext = _dtlsServer.getContext();
                protectionProfile = _dtlsServer.getSelectedSrtpProtectionProfile();
            } else
            {
                // Handshake.
                Log.debug("Starting DTLS server key exchange.");
                DTLSClientProtocol clientProtocol = new DTLSClientProtocol();
                Log.debug("Connecting to DTLS server.");
                _dtlsConnection = clientProtocol.connect(_dtlsClient, _dtlsTransport);
                Log.debug("Connected to DTLS server.");

                dtlsContext = _dtlsClient.getContext();
                protectionProfile = _dtlsClient.getSelectedSrtpProtectionProfile();
            }

            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("DTLS handshake completed successfully.", new String[0]);
            }

            // Extract transport keys.
            EncryptionMode mode = getEncryptionMode(protectionProfile);
            // Exports 60 bytes of keying material and splits them in order as client key 16,
            // server key 16, client salt 14, server salt 14, which adds up to 60.
            ByteInputStream dtlsKeyStream = new ByteInputStream(dtlsContext.exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));
            byte[] clientKey = NetworkBuffer.read(16, dtlsKeyStream);
            byte[] serverKey = NetworkBuffer.read(16, dtlsKeyStream);
            byte[] clientSalt = NetworkBuffer.read(14, dtlsKeyStream);
            byte[] serverSalt = NetworkBuffer.read(14, dtlsKeyStream);
            byte[] localKey = null;
            byte[] localSalt = null;
            byte[] remoteKey = null;
            byte[] remoteSalt = null;

            // The DTLS server is the local side when _dtlsIsServer is true, so its half becomes
            // the local (sending) key and the client half the remote one; the client reverses
            // this.
            if (_dtlsIsServer)
            {
                localKey = serverKey;
                localSalt = serverSalt;
                remoteKey = clientKey;
                remoteSalt = clientSalt;
            } else
            {
                localKey = clientKey;
                localSalt = clientSalt;
                remoteKey = serverKey;
                remoteSalt = serverSalt;
            }

            // Set up encryptor.
            _encryptionModes.add(mode);
            _encryptor = new Encryptor(mode, localKey, localSalt, remoteKey, remoteSalt);

            // The state is written under the same lock startDtls uses, so a later startDtls sees
            // Finished and does not start a second handshake.
            synchronized (_dtlsStateLock)
            {
                _dtlsState = ICEDtlsState.Finished;
            }
        } catch (Exception ex)
        {
            Log.error("DTLS key exchange failed.", ex);

            synchronized (_dtlsStateLock)
            {
                _dtlsState = ICEDtlsState.Failed;
            }
        }

        // Runs on both success and failure, so the agent is told the handshake ended either way
        // before the thread loop closes.
        getAgent().concludeProcessing();

        thread.loopEnd();
    }

    // Private Fields

    private ICEAgent _agent;

    /**
     * Returns the first remote stream that has the same media type and shares at least one RTP
     * payload type with this stream, or null. Example: a local audio stream with types 0 and 8
     * matches a remote audio stream offering only 8.
     */
    private ICEMediaStream findMatchingMediaStream(ICEMediaStream[] mediaStreams)
    {
        for (ICEMediaStream mediaStream : mediaStreams)
        {
            if (Objects.equals(getSdpMediaType(), mediaStream.getSdpMediaType()))
            {
                for (ICEMediaFormat localMediaFormat : getMediaFormats())
                {
                    for (ICEMediaFormat remoteMediaFormat : mediaStream.getMediaFormats())
                    {
                        if (localMediaFormat.getRtpPayloadType() == remoteMediaFormat.getRtpPayloadType())
                        {
                            return mediaStream;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds a stream from one SDP media section. Session attributes are read first and media
     * attributes second, so a media-level fingerprint, ufrag or password replaces the
     * session-level one, while crypto attributes from both levels are kept. The index records the
     * section's position.
     */
    public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription value, SDPMessage sdpMessage, TransportAddress[] serverAddresses, int index) throws Exception
    {
        ArrayList<SDPRtpMapAttribute> rtpMapAttributes = new ArrayList<SDPRtpMapAttribute>();

        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        SDPFingerprintAttribute fingerprintAttribute = null;
        SDPIceUfragAttribute iceUfragAttribute = null;
        SDPIcePasswordAttribute icePasswordAttribute = null;

        // Get session and media attributes.
        for (SDPAttribute sessionAttribute : sdpMessage.getSessionAttributes())
        {
            if (sessionAttribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)sessionAttribute);
            } else
            {
                if (sessionAttribute instanceof SDPFingerprintAttribute)
                {
                    fingerprintAttribute = (SDPFingerprintAttribute)sessionAttribute;
                } else
                {
                    if (sessionAttribute instanceof SDPIceUfragAttribute)
                    {
                        iceUfragAttribute = (SDPIceUfragAttribute)sessionAttribute;
                    } else
                    {
                        if (sessionAttribute instanceof SDPIcePasswordAttribute)
                        {
                            icePasswordAttribute = (SDPIcePasswordAttribute)sessionAttribute;
                        }
                    }
                }
            }
        }

        for (SDPAttribute mediaAttribute : value.getMediaAttributes())
        {
            if (mediaAttribute instanceof SDPRtpMapAttribute)
            {
                rtpMapAttributes.add((SDPRtpMapAttribute)mediaAttribute);
            } else
            {
                if (mediaAttribute instanceof SDPCryptoAttribute)
                {
                    cryptoAttributes.add((SDPCryptoAttribute)mediaAttribute);
                } else
                {
                    if (mediaAttribute instanceof SDPFingerprintAttribute)
                    {
                        fingerprintAttribute = (SDPFingerprintAttribute)mediaAttribute;
                    } else
                    {
                        if (mediaAttribute instanceof SDPIceUfragAttribute)
                        {
                            iceUfragAttribute = (SDPIceUfragAttribute)mediaAttribute;
                        } else
                        {
                            if (mediaAttribute instanceof SDPIcePasswordAttribute)
                            {
                                icePasswordAttribute = (SDPIcePasswordAttribute)mediaAttribute;
                            }
                        }
                    }
                }
            }
        }

        // Construct media formats.
        ICEMediaFormat[] mediaFormats = new ICEMediaFormat[ArrayListExtensions.getCount(rtpMapAttributes)];

        for (int i = 0; i < ArrayListExtensions.getCount(rtpMapAttributes); i++)
        {
            SDPRtpMapAttribute rtpMapAttribute = ArrayListExtensions.getItem(rtpMapAttributes).get(i);
            mediaFormats[i] = new ICEMediaFormat(
                    rtpMapAttribute.getPayloadType(),
                    rtpMapAttribute.getEncodingName(),
                    rtpMapAttribute.getClockRate(),
                    rtpMapAttribute.getEncodingParameters()
            );
        }

        // Determine encryption modes.
        ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
        boolean offerDtls = fingerprintAttribute != null;

        // Known SRTP suites map to encryption modes; any other suite is skipped here but its
        // attribute stays in the crypto list.
        for (SDPCryptoAttribute cryptoAttribute : cryptoAttributes)
        {
            if (Objects.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()))
            {
                encryptionModes.add(EncryptionMode.Default);
            } else if (Objects.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()))
            {
                encryptionModes.add(EncryptionMode.Aes128Weak);
            } else if (Objects.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()))
            {
                encryptionModes.add(EncryptionMode.NullStrong);
            } else if (Objects.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
            {
                encryptionModes.add(EncryptionMode.NullWeak);
            }
        }

        // Without crypto attributes and without DTLS the only supported encryption mode is null.
        if (ArrayListExtensions.getCount(encryptionModes) == 0)
        {
            if (!offerDtls)
            {
                encryptionModes.add(EncryptionMode.Null);
            }
        }

        // Construct stream.
        ICEMediaStream mediaStream = new ICEMediaStream(serverAddresses, mediaFormats, value.getMedia().getMediaType(), encryptionModes.toArray(new EncryptionMode[0]), offerDtls, index);
        // The parsed list replaces the one the constructor created, so the stream keeps every
        // crypto attribute, including unknown suites.
        mediaStream.setCryptoAttributes(cryptoAttributes);
        if (fingerprintAttribute != null)
        {
            // The parsed fingerprint is stored in the fields that getFingerprintAttribute reads,
            // so the remote's fingerprint can be read back from this stream.
            mediaStream.setFingerprintAttribute(fingerprintAttribute);
        }
        // A transport port of 0 marks the media section as disabled.
        mediaStream.setDisabled(value.getMedia().getTransportPort() == 0);

        // Set ICE username and password.
        if (iceUfragAttribute != null)
        {
            mediaStream.setUsername(iceUfragAttribute.getUfrag());
        }
        if (icePasswordAttribute != null)
        {
            mediaStream.setPassword(icePasswordAttribute.getPassword());
        }

        // Add a media stream component.
        mediaStream.setComponent(new ICEComponent(1, mediaStream));

        return mediaStream;
    }

    public static ICEMediaStream[] fromSDPMediaDescriptions(SDPMediaDescription[] mediaDescriptions, SDPMessage sdpMessage, TransportAddress[] serverAddresses) throws Exception
    {
        int index;
        ArrayList<ICEMediaStream> mediaStreams = new ArrayList<ICEMediaStream>();

        index = 0;
        for (final SDPMediaDescription value : mediaDescriptions)
        {
            // The index is the position in the given array, counting from 0.
            mediaStreams.add(fromSDPMediaDescription(value, sdpMessage, serverAddresses, index++));
        }

        return mediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Binds a socket on a random even port of this local address and returns the host candidates
     * made. With virtual adapters one pass is made on the adapter whose IP matches, and none
     * matching throws. For a real socket, the bind result steers the loop: a true result records
     * the port in ports and draws again, and false ends the loop and builds a candidate.
     */
    private ICEHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress) throws Exception, TLSFatalAlert
    {
        ArrayList<ICEHostCandidate> hostCandidates = new ArrayList<ICEHostCandidate>();
        boolean success;
        int port;

        success = true;
        port = 0;

        ArrayList<String> ports = new ArrayList<String>();

        AddressType addressType = LocalNetwork.getAddressType(localAddress.getIPAddress());
        boolean isIPv6 = addressType == AddressType.IPv6;

        while (success)
        {
            // Halving the bounds and doubling the draw keeps every port even. Example: min 10000
            // and max 20000 draw from 5000 to 10001 and multiply by 2. _rtpPortMin and _rtpPortMax
            // must be set first, since both default to -1.
            port = (LockedRandomizer.next((_rtpPortMin / 2), ((_rtpPortMax / 2) + 1)) * 2);

            // A port already recorded is not bound again; the loop just draws once more.
            if (!ports.contains(IntegerExtensions.toString(port)))
            {
                UdpSocket socket = null;
                VirtualUdpSocket virtualSocket = null;

                if (getAgent().getVirtualAdapters() != null)
                {
                    VirtualAdapter virtualAdapter = null;

                    for (VirtualAdapter existingVirtualAdapter : getAgent().getVirtualAdapters())
                    {
                        if (Objects.equals(existingVirtualAdapter.getIPAddress(), localAddress.getIPAddress()))
                        {
                            virtualAdapter = existingVirtualAdapter;
                            break;
                        }
                    }

                    if (virtualAdapter == null)
                    {
                        throw new Exception("Could not find matching virtual adapter.");
                    }

                    // A virtual socket makes only one pass, so the candidate below is built from
                    // whatever port was drawn.
                    success = false;

                    virtualSocket = new VirtualUdpSocket(virtualAdapter);
                    virtualSocket.bind(localAddress.getIPAddress(), port);
                } else
                {
                    socket = new UdpSocket(isIPv6);
                    // The queue limit from _maxQueuedPackets is applied before binding.
                    socket.setMaxQueuedPackets(_maxQueuedPackets);

                    BooleanHolder newSuccess = new BooleanHolder(success);
                    socket.bind(localAddress.getIPAddress(), port, newSuccess);
                    success = newSuccess.getValue();
                }

                if (success)
                {
                    ports.add(IntegerExtensions.toString(port));
                } else
                {
                    hostCandidates.add(new ICEHostCandidate(socket, virtualSocket, this, getComponent(), localAddress.getAdapterSpeed()));
                }
            }

            // Gives up once the number of recorded ports equals the number of ports the draw above
            // can give.
            if (ArrayListExtensions.getCount(ports) == ((_rtpPortMax / 2) + 1 - (_rtpPortMin / 2)))
            {
                throw new Exception("All ports are in use.");
            }
        }

        return hostCandidates.toArray(new ICEHostCandidate[0]);
    }

    /**
     * The pair that outgoing RTP, RTCP and DTLS use once frozen. Before that it stays unset and
     * the pair is picked again on every send.
     */
    private ICECandidatePair _activeCandidatePair;
    /**
     * Volatile so getActiveCandidatePair can skip the lock once the pair is frozen.
     */
    private volatile boolean _activeCandidateLocked = false;
    private Object _activeCandidateLock = new Object();
    private ICEComponent _component;
    private ICEKeepAlive _keepAlive;
    private ArrayList<ICEMediaFormat> _mediaFormats;
    private ArrayList<EncryptionMode> _encryptionModes;
    private ArrayList<SDPCryptoAttribute> _cryptoAttributes;
    private Encryptor _encryptor = null;

    /**
     * Once locked, returns the frozen pair without taking the lock. Before that it takes the lock
     * and re-runs the selection each time, so the answer can change as new pairs are nominated.
     * The second flag test inside the lock catches a lock that happened while this thread was
     * waiting.
     */
    public ICECandidatePair getActiveCandidatePair()
    {
        if (_activeCandidateLocked)
        {
            return _activeCandidatePair;
        } else
        {
            synchronized (_activeCandidateLock)
            {
                if (_activeCandidateLocked)
                {
                    return _activeCandidatePair;
                } else
                {
                    return selectActiveCandidatePair();
                }
            }
        }
    }

    ICEAgent getAgent()
    {
        return _agent;
    }

    Certificate getCertificate()
    {
        return _certificate;
    }

    public ICECheckList getCheckList()
    {
        return _checkList;
    }

    private String _cname;

    String getCname()
    {
        return _cname;
    }

    private boolean _completed;

    public boolean getCompleted()
    {
        return _completed;
    }

    public ICEComponent getComponent()
    {
        return _component;
    }

    /**
     * Each getter below that returns an array builds a new array from the list, so callers can
     * iterate while the stream removes items from it.
     */
    public SDPCryptoAttribute[] getCryptoAttributes()
    {
        return _cryptoAttributes.toArray(new SDPCryptoAttribute[0]);
    }

    private boolean _disabled;

    public boolean getDisabled()
    {
        return _disabled;
    }

    /**
     * Moves Inactive to Running in startDtls, then to Finished or Failed in doDtls.
     */
    private ICEDtlsState _dtlsState = ICEDtlsState.Inactive;

    public ICEDtlsState getDtlsState()
    {
        return _dtlsState;
    }

    /**
     * Maps a negotiated SRTP protection profile back to a mode; any profile outside the four known
     * ones becomes Null.
     */
    private static EncryptionMode getEncryptionMode(int protectionProfile)
    {
        if (protectionProfile == SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80)
        {
            return EncryptionMode.Default;
        } else if (protectionProfile == SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32)
        {
            return EncryptionMode.Aes128Weak;
        } else if (protectionProfile == SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_80)
        {
            return EncryptionMode.NullStrong;
        } else if (protectionProfile == SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_32)
        {
            return EncryptionMode.NullWeak;
        }

        return EncryptionMode.Null;
    }

    public EncryptionMode[] getEncryptionModes()
    {
        return _encryptionModes.toArray(new EncryptionMode[0]);
    }

    public SDPFingerprintAttribute getFingerprintAttribute()
    {
        if (_dtlsLocalFingerprintAlgorithm != null && _dtlsLocalFingerprint != null)
        {
            return new SDPFingerprintAttribute(_dtlsLocalFingerprintAlgorithm, _dtlsLocalFingerprint);
        }

        return null;
    }

    /**
     * True as soon as any pair in the valid list is nominated. getNominatedCandidatePairs below
     * gives the full set, in valid-list order.
     */
    public boolean getHasNominated()
    {
        for (ICECandidatePair pair : getValidList().getCandidatePairs())
        {
            if (pair.getNominated())
            {
                return true;
            }
        }

        return false;
    }

    public boolean getHasValid()
    {
        return ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
    }

    private int _index;

    public int getIndex()
    {
        return _index;
    }

    public ICEKeepAlive getKeepAlive()
    {
        return _keepAlive;
    }

    /**
     * Returns the first format with the given payload type, or null when the type is not
     * negotiated. processRTPPacket passes that null on to the agent.
     */
    private ICEMediaFormat getMediaFormatFromPayloadType(byte rtpPayloadType)
    {
        for (ICEMediaFormat mediaFormat : getMediaFormats())
        {
            if (mediaFormat.getRtpPayloadType() == rtpPayloadType)
            {
                return mediaFormat;
            }
        }

        return null;
    }

    public ICEMediaFormat[] getMediaFormats()
    {
        return _mediaFormats.toArray(new ICEMediaFormat[0]);
    }

    public ICECandidatePair[] getNominatedCandidatePairs()
    {
        ArrayList<ICECandidatePair> candidatePairs = new ArrayList<ICECandidatePair>();

        for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
        {
            if (candidatePair.getNominated())
            {
                candidatePairs.add(candidatePair);
            }
        }

        return candidatePairs.toArray(new ICECandidatePair[0]);
    }

    private boolean _offerDtls = false;

    public boolean getOfferDtls()
    {
        return _offerDtls;
    }

    private String _password;

    String getPassword()
    {
        return _password;
    }

    private String _peerPassword;

    String getPeerPassword()
    {
        return _peerPassword;
    }

    private String _peerUsername;

    String getPeerUsername()
    {
        return _peerUsername;
    }

    private String _sdpMediaType;

    public String getSdpMediaType()
    {
        return _sdpMediaType;
    }

    private TransportAddress[] _serverAddresses;

    public TransportAddress[] getServerAddresses()
    {
        return _serverAddresses;
    }

    /**
     * The inverse of getEncryptionMode. Null and any unknown mode give 0, and that 0 ends up among
     * the DTLS profiles offered in initializeEncryption.
     */
    private static int getSrtpProtectionProfile(EncryptionMode mode)
    {
        if (mode == EncryptionMode.Default)
        {
            return SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80;
        } else if (mode == EncryptionMode.Aes128Weak)
        {
            return SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32;
        } else if (mode == EncryptionMode.NullStrong)
        {
            return SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_80;
        } else if (mode == EncryptionMode.NullWeak)
        {
            return SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_32;
        }

        return 0;
    }

    /**
     * This and the next two return false when no agent is set.
     */
    boolean getSuppressPrivateCandidates()
    {
        return getAgent() != null && getAgent().getSuppressPrivateCandidates();
    }

    boolean getSuppressPublicCandidates()
    {
        return getAgent() != null && getAgent().getSuppressPublicCandidates();
    }

    boolean getSuppressRelayCandidates()
    {
        return getAgent() != null && getAgent().getSuppressRelayCandidates();
    }

    /**
     * Package-visible tuning values. The port bounds and the queue limit are read by
     * gatherHostCandidates; the -1 defaults must be replaced before candidates are gathered.
     */
    int _jitterBufferDelay = 0;
    int _maxQueuedPackets = -1;
    int _rtpPortMax = -1;
    int _rtpPortMin = -1;

    private boolean _useDtls = false;

    public boolean getUseDtls()
    {
        return _useDtls;
    }

    private String _username;

    String getUsername()
    {
        return _username;
    }

    private ICEValidList _validList;

    public ICEValidList getValidList()
    {
        return _validList;
    }

    /**
     * Keys under which the bind and allocate arguments ride on each send request, so the success
     * and failure handlers can recover them.
     */
    private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
    private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";

    /**
     * Builds the stream from already negotiated data and creates component 1, an empty check list
     * and an empty valid list. Null server addresses, formats or media type throw before any state
     * is set.
     */
    public ICEMediaStream(TransportAddress[] serverAddresses, ICEMediaFormat[] mediaFormats, String sdpMediaType, EncryptionMode[] encryptionModes, boolean offerDtls, int index) throws Exception
    {
        _mediaFormats = new ArrayList<ICEMediaFormat>();
        _encryptionModes = new ArrayList<EncryptionMode>();
        _cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        // The RTP sequence counter starts at a random value plus 512, so it starts at 512 or
        // higher.
        _rtpSequenceNumber = LockedRandomizer.next(64512) + 512;
        _rtpLastTimestamp = 0;
        _closeLock = new Object();

        _dtlsStateLock = new Object();
        _dtlsLocalFingerprintAlgorithm = null;
        _dtlsLocalFingerprint = null;
        _dtlsRemoteFingerprintAlgorithm = null;
        _dtlsRemoteFingerprint = null;
        _dtlsThread = null;
        _dtlsIsServer = false;
        _dtlsTransport = null;
        _dtlsConnection = null;
        _dtlsClient = null;
        _dtlsServer = null;
        _localCertificate = null;

        if (serverAddresses == null)
        {
            throw new Exception("serverAddresses cannot be null.");
        }

        if (mediaFormats == null)
        {
            throw new Exception("mediaFormats cannot be null.");
        }

        if (sdpMediaType == null)
        {
            throw new Exception("sdpMediaType cannot be null.");
        }

        // DTLS cannot carry the Null mode, so it is removed; if nothing remains, Default is
        // offered. Example: modes {Null} with offerDtls become {Default}.
        if (offerDtls)
        {
            ArrayList<EncryptionMode> supportedEncryptionModes = new ArrayList<EncryptionMode>();

            for (EncryptionMode encryptionMode : encryptionModes)
            {
                if (encryptionMode != EncryptionMode.Null)
                {
                    supportedEncryptionModes.add(encryptionMode);
                }
            }

            if (ArrayListExtensions.getCount(supportedEncryptionModes) == 0)
            {
                supportedEncryptionModes.add(EncryptionMode.Default);
            }

            encryptionModes = supportedEncryptionModes.toArray(new EncryptionMode[0]);
        }

        setServerAddresses(serverAddresses);
        setSdpMediaType(sdpMediaType);
        setIndex(index);
        ArrayListExtensions.addRange(_encryptionModes, encryptionModes);
        _offerDtls = offerDtls;
        ArrayListExtensions.addRange(_mediaFormats, mediaFormats);

        // Covers a non-DTLS stream given an empty mode array, so the stream never ends up with no
        // mode at all.
        if (ArrayListExtensions.getCount(_encryptionModes) == 0)
        {
            _encryptionModes.add(EncryptionMode.Default);
        }

        setComponent(new ICEComponent(1, this));
        setCheckList(new ICECheckList());
        setValidList(new ICEValidList());
    }

    /**
     * Binds this local stream to its remote match: it copies the remote ufrag and password as peer
     * credentials, then negotiates encryption. No match throws and leaves the peer credentials
     * untouched.
     */
    public void initialize(ICEMediaStream[] mediaStreams) throws Exception
    {
        ICEMediaStream mediaStream = findMatchingMediaStream(mediaStreams);

        if (mediaStream == null)
        {
            throw new Exception("Could not find matching remote media stream.");
        }

        if (mediaStream.getUsername() != null)
        {
            setPeerUsername(mediaStream.getUsername());
        }

        if (mediaStream.getPassword() != null)
        {
            setPeerPassword(mediaStream.getPassword());
        }

        initializeEncryption(mediaStream);
    }

    /**
     * Prepares local encryption. With DTLS it builds the transport, a DTLS client or server and
     * the local sha-256 fingerprint, which needs the agent and certificate already set. In both
     * cases it then appends fresh SDES crypto attributes for every non-Null mode.
     */
    public void initializeEncryption(boolean useDtls) throws Exception, TLSFatalAlert
    {
        _useDtls = useDtls;

        if (_useDtls)
        {
            // Set up DTLS transport.
            // Outgoing handshake records are sent through sendDTLS over the active candidate pair;
            // incoming ones arrive through raiseDtls. Send errors are dropped here.
            _dtlsTransport = new DTLSUdpTransport(1500, new SingleAction<byte[]>()
            {
                public void invoke(byte[] param)
                {
                    try
                    {
                        sendDTLS(param);
                    } catch (Exception ex)
                    {

                    }
                }
            });

            ICEAgentRole role = getAgent().getRole();
            // The controlling agent takes the DTLS server role and the controlled one the client
            // role, so the two peers always take opposite sides.
            _dtlsIsServer = role == ICEAgentRole.Controlling;
            EncryptionMode[] encryptionModes = getEncryptionModes();
            int[] profiles = new int[ArrayExtensions.getLength(encryptionModes)];

            // One protection profile per stream mode, in the same order, is offered during the
            // handshake.
            for (int i = 0; i < ArrayExtensions.getLength(encryptionModes); i++)
            {
                profiles[i] = getSrtpProtectionProfile(encryptionModes[i]);
            }

            // Set up DTLS client or server.
            if (_dtlsIsServer)
            {
                _dtlsServer = new DTLSServer(getCertificate());
                _dtlsServer.setSupportedSrtpProtectionProfiles(profiles);

                _dtlsServer.addClientCertificateReceived(new SingleAction<TLSClientCertificateReceivedArgs>()
                {
                    public void invoke(TLSClientCertificateReceivedArgs param)
                    {
                        try
                        {
                            verifyRemoteClientCertificate(param);
                        } catch (Exception ex)
                        {
                            // Abort the handshake when the fingerprint does not match.
                            throw new RuntimeException(ex);
                        }
                    }
                });
            } else
            {
                _dtlsClient = new DTLSClient(getCertificate());
                _dtlsClient.setSupportedSrtpProtectionProfiles(profiles);

                // Attach verification.
                _dtlsClient.getAuthentication().addServerCertificateReceived(new SingleAction<TLSServerCertificateReceivedArgs>()
                {
                    public void invoke(TLSServerCertificateReceivedArgs param)
                    {
                        try
                        {
                            verifyRemoteServerCertificate(param);
                        } catch (Exception ex)
                        {
                            // Abort the handshake when the fingerprint does not match.
                            throw new RuntimeException(ex);
                        }
                    }
                });
            }

            // Set up fingerprint.
            _localCertificate = getCertificate();
            _dtlsLocalFingerprintAlgorithm = "sha-256";
            _dtlsLocalFingerprint = _localCertificate.toX509().getSha256FingerprintString();
        }

        // Set up RTP/RTCP crypto attributes.
        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();

        // Crypto attributes are created even when DTLS is used; toSDPMediaDescription decides
        // whether to publish them.
        for (EncryptionMode encryptionMode : getEncryptionModes())
        {
            if (encryptionMode == EncryptionMode.Default ||
                    encryptionMode == EncryptionMode.Aes128Weak ||
                    encryptionMode == EncryptionMode.NullStrong ||
                    encryptionMode == EncryptionMode.NullWeak)
            {
                // A GUID without dashes is 32 hex digits, giving a 16-byte key; the salt is the
                // first 14 bytes of a second GUID's 16 bytes.
                byte[] key = BitAssistant.getHexBytes(Guid.newGuid().toString().replace("-", ""));
                byte[] salt = BitAssistant.subArray(BitAssistant.getHexBytes(Guid.newGuid().toString().replace("-", "")), 0, 14);
                String cryptoSuite = SDPCryptoSuite.getCryptoSuite(encryptionMode);
                cryptoAttributes.add(new SDPCryptoAttribute(1, cryptoSuite).setKeySalt(key, salt));
            }
        }

        // The new attributes are added to any already present, not swapped in.
        ArrayListExtensions.addRange(_cryptoAttributes, cryptoAttributes.toArray(new SDPCryptoAttribute[0]));
    }

    /**
     * Decides the cipher by whether each side is secure, meaning it has crypto attributes or
     * offers DTLS. Neither secure gives a Null encryptor. Both secure and both offering DTLS defer
     * to the handshake. Both secure otherwise uses the first local suite, in local order, that the
     * remote also lists. One side secure and the other not throws.
     */
    private void initializeEncryption(ICEMediaStream mediaStream) throws Exception
    {
        boolean localStreamSecure;
        boolean remoteStreamSecure;

        localStreamSecure = ArrayExtensions.getLength(getCryptoAttributes()) > 0 || _offerDtls;
        remoteStreamSecure = ArrayExtensions.getLength(mediaStream.getCryptoAttributes()) > 0 || mediaStream.getOfferDtls();

        if (!localStreamSecure && !remoteStreamSecure)
        {
            _encryptor = new Encryptor(EncryptionMode.Null, null, null, null, null);
        } else if (localStreamSecure && remoteStreamSecure)
        {
            if (getOfferDtls() && mediaStream.getOfferDtls())
            {
                // Noop. DTLS handshake to come.
            } else
            {
                // Find a common encryption mode.
                boolean found = false;

                for (SDPCryptoAttribute localCryptoAttribute : getCryptoAttributes())
                {
                    for (SDPCryptoAttribute remoteCryptoAttribute : mediaStream.getCryptoAttributes())
                    {
                        // A suite common to both sides but outside the four known ones is only
                        // logged, and the search moves on to the next pair.
                        if (Objects.equals(localCryptoAttribute.getCryptoSuite(), remoteCryptoAttribute.getCryptoSuite()))
                        {
                            if (Objects.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()) ||
                                    Objects.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()) ||
                                    Objects.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()) ||
                                    Objects.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
                            {
                                found = true;

                                // Local key and salt encrypt what is sent and the remote key and
                                // salt decrypt what arrives, each taken from the matching
                                // attribute on its own side.
                                _encryptor = new Encryptor(
                                        SDPCryptoSuite.getEncryptionMode(localCryptoAttribute.getCryptoSuite()),
                                        localCryptoAttribute.getKey(),
                                        localCryptoAttribute.getSalt(),
                                        remoteCryptoAttribute.getKey(),
                                        remoteCryptoAttribute.getSalt()
                                );

                                // Leaves only the inner loop; the found test below ends the outer
                                // one, so the first match in local order wins.
                                break;
                            } else
                            {
                                Log.warnFormat("A common encryption standard was detected but not recognized: {0}",
                                        new String[] { localCryptoAttribute.getCryptoSuite() }
                                );
                            }
                        }
                    }

                    if (found)
                    {
                        break;
                    }
                }

                if (!found)
                {
                    throw new Exception("A common encryption standard could not be negotiated.");
                }
            }
        } else if (localStreamSecure && !remoteStreamSecure)
        {
            throw new Exception("Remote stream is not secure.");
        } else if (!localStreamSecure && remoteStreamSecure)
        {
            // The remote's DTLS demand gets its own message; otherwise the message lists the
            // remote's suites.
            if (mediaStream.getOfferDtls())
            {
                throw new Exception("Remote stream requires a secure connection using DTLS.");
            }

            // None of the crypto suites requested by the remote are offered locally.
            ArrayList<String> remoteCryptoSuites = new ArrayList<String>();

            for (SDPCryptoAttribute cryptoAttribute : mediaStream.getCryptoAttributes())
            {
                remoteCryptoSuites.add(cryptoAttribute.getCryptoSuite());
            }

            throw new Exception(StringExtensions.format(
                    "Remote stream requires a secure connection using one of the following crypto suites: {0}",
                    StringExtensions.join(", ", remoteCryptoSuites.toArray(new String[0])))
            );
        }
    }

    /**
     * Compares redundancy keys, not object identity, against every candidate the component holds,
     * including host candidates.
     */
    private boolean isRedundant(ICECandidate value)
    {
        for (ICECandidate candidate : getComponent().getCandidates())
        {
            if (Objects.equals(candidate.getRedundancyKey(), value.getRedundancyKey()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Freezes the current best nominated pair, so later nominations no longer change where media
     * goes. The log runs outside the lock.
     */
    public void lockActiveCandidatePair()
    {
        synchronized (_activeCandidateLock)
        {
            _activeCandidatePair = selectActiveCandidatePair();
            _activeCandidateLocked = true;
        }

        Log.debugFormat("Locked active candidate pair {0} for {1} stream.",
                new String[] { _activeCandidatePair.toString(), getSdpMediaType() }
        );
    }

    /**
     * A BYE inside the compound packet raises a peer close before the packets are passed to the
     * agent.
     */
    private void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
    {
        // Raise special events.
        for (RTCPPacket packet : packets)
        {
            if (packet instanceof RTCPByePacket)
            {
                RTCPByePacket byePacket = (RTCPByePacket)(packet);

                raisePeerClose(byePacket.getReasonForLeaving());
            }
        }

        // Raise the packets.
        if (getAgent() != null)
        {
            getAgent().raisePeerRTCPPackets(packets, localCandidate, remoteAddress, this);
        }
    }

    private void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        if (getAgent() != null)
        {
            ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());

            getAgent().raisePeerRTPPacket(packet, localCandidate, remoteAddress, this, mediaFormat);
        }
    }

    /**
     * Incoming media is dropped without a log until an encryptor exists, for example while a DTLS
     * handshake is still running. RTP is tried first and RTCP only when RTP yields null; null from
     * both means the buffer is ignored.
     */
    void raiseData(byte[] buffer, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
    {
        if (getAgent() != null && _encryptor != null)
        {
            RTPPacket packet = null;
            RTCPPacket[] packets = null;

            try
            {
                packet = _encryptor.decryptRTP(buffer);
                if (packet == null)
                {
                    packets = _encryptor.decryptRTCP(buffer);
                    if (packets != null)
                    {
                        // An empty array means the buffer was taken as RTCP but held no packets.
                        if (ArrayExtensions.getLength(packets) == 0)
                        {
                            Log.warnFormat("Could not parse RTCP packets from {0}.", new String[] { remoteAddress.toString() });
                        } else
                        {
                            processRTCPPackets(packets, localCandidate, remoteAddress);
                        }
                    }
                } else
                {
                    processRTPPacket(packet, localCandidate, remoteAddress);
                }
            } catch (Exception ex)
            {
                Log.warn(StringExtensions.format("Could not decrypt data from {0}.", remoteAddress.toString()), ex);
            }
        }
    }

    /**
     * Feeds a received record to the DTLS transport, which the handshake thread reads from. Any
     * failure is logged with the source address.
     */
    void raiseDtls(byte[] buffer, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        try
        {
            _dtlsTransport.deliverReceivedPacket(buffer);
        } catch (Exception ex)
        {

            Log.warn(StringExtensions.format("Could not process DTLS packet from {0}.", remoteAddress.toString()), ex);
        }
    }

    /**
     * A suppressed candidate is still added and paired; it is only not announced to the agent.
     */
    private void raiseLocalCandidate(ICECandidate candidate) throws Exception
    {
        if (getAgent() != null && !getComponent().isSuppressed(candidate))
        {
            getAgent().raiseLocalCandidate(candidate);
        }
    }

    private void raisePeerClose(String reason) throws Exception
    {
        if (getAgent() != null)
        {
            getAgent().raisePeerClose(reason);
        }
    }

    void raiseRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception, TLSFatalAlert
    {
        if (getAgent() != null)
        {
            getAgent().raisePeerRequest(request, localCandidate, remoteAddress, this);
        }
    }

    /**
     * This and the five raise methods below copy the request arguments into a fresh event args
     * object with this stream attached, and call the handler only when one is set.
     */
    private void raiseServerAllocateComplete(ICEServerAllocateArgs args)
    {
        if (args.getOnComplete() != null)
        {
            ICEServerAllocateCompleteArgs completeArgs = new ICEServerAllocateCompleteArgs();

            completeArgs.setServerAddress(args.getServerAddress());
            completeArgs.setServerAddressIndex(args.getServerAddressIndex());
            completeArgs.setHostCandidate(args.getHostCandidate());
            completeArgs.setUsername(args.getUsername());
            completeArgs.setRealm(args.getRealm());
            completeArgs.setPassword(args.getPassword());
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setMediaStream(this);
            args.getOnComplete().invoke(completeArgs);
        }
    }

    private void raiseServerAllocateFailure(ICEServerAllocateArgs args, Exception exception)
    {
        if (args.getOnFailure() != null)
        {
            ICEServerAllocateFailureArgs failureArgs = new ICEServerAllocateFailureArgs();

            failureArgs.setServerAddress(args.getServerAddress());
            failureArgs.setServerAddressIndex(args.getServerAddressIndex());
            failureArgs.setHostCandidate(args.getHostCandidate());
            failureArgs.setUsername(args.getUsername());
            failureArgs.setRealm(args.getRealm());
            failureArgs.setPassword(args.getPassword());
            failureArgs.setDynamicProperties(args.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(exception);

            args.getOnFailure().invoke(failureArgs);
        }
    }

    private void raiseServerAllocateSuccess(ICEServerAllocateArgs args, ICEServerReflexiveCandidate serverReflexiveCandidate, ICERelayedCandidate relayedCandidate)
    {
        if (args.getOnSuccess() != null)
        {
            ICEServerAllocateSuccessArgs successArgs = new ICEServerAllocateSuccessArgs();

            successArgs.setServerAddress(args.getServerAddress());
            successArgs.setServerAddressIndex(args.getServerAddressIndex());
            successArgs.setHostCandidate(args.getHostCandidate());
            successArgs.setUsername(args.getUsername());
            successArgs.setRealm(args.getRealm());
            successArgs.setPassword(args.getPassword());
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            successArgs.setRelayedCandidate(relayedCandidate);

            args.getOnSuccess().invoke(successArgs);
        }
    }

    private void raiseServerBindComplete(ICEServerBindArgs args)
    {
        if (args.getOnComplete() != null)
        {
            ICEServerBindCompleteArgs completeArgs = new ICEServerBindCompleteArgs();
            completeArgs.setServerAddress(args.getServerAddress());
            completeArgs.setServerAddressIndex(args.getServerAddressIndex());
            completeArgs.setHostCandidate(args.getHostCandidate());
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setMediaStream(this);
            args.getOnComplete().invoke(completeArgs);
        }
    }

    private void raiseServerBindFailure(ICEServerBindArgs args, Exception exception)
    {
        if (args.getOnFailure() != null)
        {
            ICEServerBindFailureArgs failureArgs = new ICEServerBindFailureArgs();

            failureArgs.setServerAddress(args.getServerAddress());
            failureArgs.setServerAddressIndex(args.getServerAddressIndex());
            failureArgs.setHostCandidate(args.getHostCandidate());
            failureArgs.setDynamicProperties(args.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(exception);

            args.getOnFailure().invoke(failureArgs);
        }
    }

    private void raiseServerBindSuccess(ICEServerBindArgs args, ICEServerReflexiveCandidate serverReflexiveCandidate)
    {
        if (args.getOnSuccess() != null)
        {
            ICEServerBindSuccessArgs successArgs = new ICEServerBindSuccessArgs();

            successArgs.setServerAddress(args.getServerAddress());
            successArgs.setServerAddressIndex(args.getServerAddressIndex());
            successArgs.setHostCandidate(args.getHostCandidate());
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);

            args.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Removes the mode and every crypto attribute whose suite maps to it. The loop walks the array
     * copy from getCryptoAttributes, so removing from the list inside it is allowed.
     */
    void removeEncryptionMode(EncryptionMode encryptionMode)
    {
        _encryptionModes.remove(encryptionMode);
        for (SDPCryptoAttribute cryptoAttribute : getCryptoAttributes())
        {
            if (encryptionMode == SDPCryptoSuite.getEncryptionMode(cryptoAttribute.getCryptoSuite()))
            {
                _cryptoAttributes.remove(cryptoAttribute);
            }
        }
    }

    public boolean removeMediaFormat(ICEMediaFormat mediaFormat)
    {
        return _mediaFormats.remove(mediaFormat);
    }

    /**
     * Picks the nominated pair with the highest priority, or null when none are nominated. Ties
     * keep the earlier pair; priorities 5, 9, 9 select the first 9.
     */
    private ICECandidatePair selectActiveCandidatePair()
    {
        ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();

        if (ArrayExtensions.getLength(nominatedCandidatePairs) == 0)
        {
            return null;
        }

        ICECandidatePair newActiveCandidatePair = nominatedCandidatePairs[0];

        if (ArrayExtensions.getLength(nominatedCandidatePairs) > 1)
        {
            for (int i = 1; i < ArrayExtensions.getLength(nominatedCandidatePairs); i++)
            {
                ICECandidatePair candidatePair = nominatedCandidatePairs[i];

                if (candidatePair.getPriority() > newActiveCandidatePair.getPriority())
                {
                    newActiveCandidatePair = candidatePair;
                }
            }
        }

        return newActiveCandidatePair;
    }

    /**
     * A sender report with the last sent RTP timestamp leads the BYE, so sendRTCP sees an SR first
     * and adds no second one.
     */
    private void sendBye(String reason) throws Exception
    {
        ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();

        packets.add(new RTCPSrPacket(getComponent().getSynchronizationSource(), DateExtensions.getUtcNow(), _rtpLastTimestamp, 0, 0));
        RTCPByePacket byePacket = new RTCPByePacket(new long[] { getComponent().getSynchronizationSource() });
        byePacket.setReasonForLeaving(reason);
        packets.add(byePacket);

        sendRTCP(packets.toArray(new RTCPPacket[0]));
    }

    /**
     * Sends a DTLS record over the active pair, through the TURN server when the local candidate
     * is relayed. With no active pair the record is dropped without error.
     */
    private void sendDTLS(byte[] buffer) throws Exception
    {
        ICECandidatePair candidatePair = getActiveCandidatePair();
        ICEHostCandidate hostCandidate;

        if (candidatePair != null)
        {
            hostCandidate = (ICEHostCandidate)(candidatePair.getLocalCandidate().getHostCandidate());
            TransportAddress relayAddress = null;
            if (candidatePair.getLocalCandidate() instanceof ICERelayedCandidate)
            {
                relayAddress = ((ICERelayedCandidate)(candidatePair.getLocalCandidate())).getServerAddress();
            }
            // Sending counts as traffic, so the pair's next keep-alive is pushed back.
            candidatePair.delayKeepAlive();
            hostCandidate.getMessageBroker().sendData(buffer, candidatePair.getRemoteCandidate(), relayAddress);
        }
    }

    /**
     * Sends a compound RTCP packet and returns the sent byte count less per-packet overhead, or -1
     * when there are no packets, no encryptor or no active pair. An SR is prepended when the first
     * packet is not one, and any PLI packet is stamped with this component's synchronization
     * source.
     */
    public int sendRTCP(RTCPPacket[] packets) throws Exception
    {
        int result;

        if (ArrayExtensions.getLength(packets) > 0)
        {
            if (!(packets[0] instanceof RTCPSrPacket))
            {
                ArrayList<RTCPPacket> packetList = new ArrayList<RTCPPacket>();
                packetList.add(new RTCPSrPacket(getComponent().getSynchronizationSource(), DateExtensions.getUtcNow(), _rtpLastTimestamp, 0, 0));

                for (RTCPPacket packet : packets)
                {
                    packetList.add(packet);
                }

                packets = packetList.toArray(new RTCPPacket[0]);
            }

            for (RTCPPacket packet : packets)
            {
                if (packet instanceof RTCPPliPacket)
                {
                    ((RTCPPliPacket)(packet)).setPacketSenderSynchronizationSource(getComponent().getSynchronizationSource());
                }
            }

            if (_encryptor != null)
            {
                ICECandidatePair candidatePair = getActiveCandidatePair();
                ICEHostCandidate hostCandidate;

                if (candidatePair != null)
                {
                    hostCandidate = (ICEHostCandidate)(candidatePair.getLocalCandidate().getHostCandidate());
                    TransportAddress relayAddress = null;
                    if (candidatePair.getLocalCandidate() instanceof ICERelayedCandidate)
                    {
                        relayAddress = ((ICERelayedCandidate)(candidatePair.getLocalCandidate())).getServerAddress();
                    }
                    candidatePair.delayKeepAlive();
                    byte[] buffer = _encryptor.encryptRTCP(packets);
                    result = hostCandidate.getMessageBroker().sendData(buffer, candidatePair.getRemoteCandidate(), relayAddress);

                    // For every packet, 8 is subtracted, plus 14 more when the mode is not Null.
                    // Example: 2 packets in Default mode and 100 bytes sent give 100 - 2 * 22 =
                    // 56.
                    if (result > 0)
                    {
                        for (int i = 0; i < ArrayExtensions.getLength(packets); i++)
                        {
                            result -= 8;

                            EncryptionMode mode = _encryptor.getEncryptionMode();
                            if (mode != EncryptionMode.Null)
                            {
                                result -= 4;
                                result -= 10;
                            }
                        }
                    }

                    return result;
                }
            }
        }

        return -1;
    }

    // Private Fields

    private int _rtpSequenceNumber;
    /**
     * Timestamp of the last RTP packet sent, reused in the sender reports built by sendBye and
     * sendRTCP.
     */
    private long _rtpLastTimestamp;

    /**
     * Keep-alives still to stop during close, guarded by _closeLock.
     */
    private int _closeRemaining;
    private Object _closeLock;

    /**
     * Encrypts and sends one RTP packet over the active pair and returns the sent byte count less
     * overhead, or -1 when there is no encryptor or no active pair. A negative sequence number or
     * a zero synchronization source is filled in from the stream.
     */
    public int sendRTP(RTPPacket packet) throws Exception
    {
        if (_encryptor != null)
        {
            ICECandidatePair candidatePair = getActiveCandidatePair();
            ICEHostCandidate hostCandidate;

            if (candidatePair != null)
            {
                hostCandidate = (ICEHostCandidate)(candidatePair.getLocalCandidate().getHostCandidate());
                TransportAddress relayAddress = null;
                if (candidatePair.getLocalCandidate() instanceof ICERelayedCandidate)
                {
                    relayAddress = ((ICERelayedCandidate)(candidatePair.getLocalCandidate())).getServerAddress();
                }

                if (packet.getSequenceNumber() < 0)
                {
                    packet.setSequenceNumber(_rtpSequenceNumber);
                }

                if (packet.getSynchronizationSource() == 0)
                {
                    packet.setSynchronizationSource(getComponent().getSynchronizationSource());
                }

                // The counter advances on every send, including packets that bring their own
                // sequence number.
                _rtpSequenceNumber++;
                if (_rtpSequenceNumber == 65536)
                {
                    _rtpSequenceNumber = 0;
                }

                candidatePair.delayKeepAlive();
                // Remembered before encryption, so the next sender report carries it.
                _rtpLastTimestamp = packet.getTimestamp();
                byte[] buffer = _encryptor.encryptRTP(packet);
                int result = hostCandidate.getMessageBroker().sendData(buffer, candidatePair.getRemoteCandidate(), relayAddress);

                // 12 bytes of fixed RTP header are removed, then 10 for the 80-bit tag modes or 4
                // for the 32-bit ones. Example: 172 bytes sent in Default mode return 172 - 12 -
                // 10 = 150.
                if (result > 0)
                {
                    result -= 12;

                    EncryptionMode mode = _encryptor.getEncryptionMode();
                    if (mode == EncryptionMode.Default ||
                            mode == EncryptionMode.NullStrong)
                    {
                        result = result - 10;
                    } else if (mode == EncryptionMode.Aes128Weak ||
                            mode == EncryptionMode.NullWeak)
                    {
                        result = result - 4;
                    }
                }

                return result;
            }
        }

        return -1;
    }

    /**
     * Sends one TURN allocate request. Realm and nonce are added only when non-empty, and message
     * integrity, keyed from username, realm and password, only when both are present. The first
     * request therefore carries no integrity; the server's challenge supplies nonce and realm for
     * the retry.
     */
    private void serverAllocate(ICEServerAllocateArgs args, int attempt, String nonce, String realm) throws Exception
    {
        boolean haveRealmAttribute;
        boolean haveNonceAttribute;

        // Construct message.
        STUNAllocateRequest allocateRequest = new STUNAllocateRequest();
        allocateRequest.setRequestedTransport(new STUNRequestedTransportAttribute());
        allocateRequest.setEvenPort(new STUNEvenPortAttribute(false));
        allocateRequest.setUsername(new STUNUsernameAttribute(args.getUsername()));

        haveRealmAttribute = false;
        if (!StringExtensions.isNullOrEmpty(realm))
        {
            haveRealmAttribute = true;
            allocateRequest.setRealm(new STUNRealmAttribute(realm));
        }

        haveNonceAttribute = false;
        if (!StringExtensions.isNullOrEmpty(nonce))
        {
            haveNonceAttribute = true;
            allocateRequest.setNonce(new STUNNonceAttribute(nonce));
        }

        if (haveRealmAttribute && haveNonceAttribute)
        {
            allocateRequest.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(
                    args.getUsername(), realm, args.getPassword())));
        }

        // Send message.
        ICESendRequestArgs sendArgs = new ICESendRequestArgs(allocateRequest, args.getServerAddress());
        sendArgs.setAttempt(attempt);
        // Seven attempts are allowed per request by the message broker; the retry logic in
        // serverAllocateFailure counts its own attempts separately.
        sendArgs.setMaxAttempts(7);
        sendArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
            public void invoke(ICESendRequestSuccessArgs e)
            {
                try
                {
                    serverAllocateSuccess(e);
                }
                catch (Exception ex)
                {

                }
            }
        });
        sendArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
            public void invoke(ICESendRequestFailureArgs e)
            {
                try
                {
                    serverAllocateFailure(e);
                }
                catch (Exception ex)
                {

                }
            }
        });
        sendArgs.setDynamicValue(_serverAllocateArgsKey, args);
        args.getHostCandidate().getMessageBroker().sendRequest(sendArgs);
    }

    /**
     * A fresh start at attempt 0 with no nonce, used at the start of discovery and when moving to
     * the next server.
     */
    private void serverAllocate(ICEServerAllocateArgs args) throws Exception
    {
        serverAllocate(args, 0, null, args.getRealm());
    }

    /**
     * Retries or gives up after a failed allocation. Nothing happens once the stream is completed.
     * An attempt of 3 or more moves to the next server or reports failure. Below 3, stale nonce,
     * try-alternate, server error and unauthorized retry after 20 ms with attempt plus one; any
     * other error moves to the next server or fails.
     */
    private void serverAllocateFailure(ICESendRequestFailureArgs e) throws Exception
    {
        ICEServerAllocateArgs args = (ICEServerAllocateArgs)(e.getDynamicValue(_serverAllocateArgsKey));

        if (!getCompleted())
        {
            if (e.getAttempt() >= 3)
            {
                String message = StringExtensions.format("TURN allocate request to {0} failed after several attempts. {1}",
                        args.getServerAddress().toString(),
                        e.getException().getMessage()
                );

                Log.error(message);

                if (!serverAllocateNext(args))
                {
                    raiseServerAllocateFailure(args, new Exception(message, e.getException()));
                    raiseServerAllocateComplete(args);
                }
            } else
            {
                // Handle authentication failures.
                String nonce = null;
                String realm = null;

                STUNNonceAttribute nonceAttribute;

                // Nonce and realm default to those the failed request carried; stale-nonce and
                // unauthorized errors replace them with the server's values when present.
                nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null)
                {
                    nonce = nonceAttribute.getValue();
                }

                STUNRealmAttribute realmAttribute;

                realmAttribute = e.getRequest().getRealm();
                if (realmAttribute != null)
                {
                    realm = realmAttribute.getValue();
                }

                boolean staleNonce = e.getException() instanceof STUNStaleNonceException;
                boolean tryAlternate = e.getException() instanceof STUNTryAlternateException;
                boolean serverError = e.getException() instanceof STUNServerErrorException;
                boolean unauthorized = e.getException() instanceof STUNUnauthorizedException;

                if (staleNonce || tryAlternate || serverError || unauthorized)
                {
                    int nextAttempt = e.getAttempt();

                    if (staleNonce)
                    {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)(e.getException());
                        if (staleNonceException.getNonce() != null)
                        {
                            nonce = staleNonceException.getNonce().getValue();
                        }
                        if (staleNonceException.getRealm() != null)
                        {
                            realm = staleNonceException.getRealm().getValue();
                        }
                    } else if (tryAlternate)
                    {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)(e.getException());
                        // The alternate server takes the place of the current address in args, so
                        // the retry and any later success check target it.
                        args.setServerAddress(new TransportAddress(
                                tryAlternateException.getAlternateServer().getIPAddress(),
                                tryAlternateException.getAlternateServer().getPort()
                        ));
                    } else if (unauthorized)
                    {
                        STUNUnauthorizedException unauthorizedException = (STUNUnauthorizedException)(e.getException());
                        if (unauthorizedException.getNonce() != null)
                        {
                            nonce = unauthorizedException.getNonce().getValue();
                        }
                        if (unauthorizedException.getRealm() != null)
                        {
                            realm = unauthorizedException.getRealm().getValue();
                        }
                    }

                    nextAttempt++;

                    // Retry again.
                    ManagedThread.sleep(20);
                    serverAllocate(args, nextAttempt, nonce, realm);
                } else
                {
                    if (e.getException() instanceof STUNAllocationMismatchException)
                    {
                        if (Log.getIsWarnEnabled())
                        {
                            Log.warnFormat("Allocation mismatch originating from {0} for {1} stream. {2}",
                                    new String[] {
                                            args.getHostCandidate().toString(),
                                            getSdpMediaType(),
                                            e.getException().getMessage()
                                    }
                            );
                        }
                    }

                    // Fail immediately in all other cases.

                    String message = StringExtensions.format("TURN allocate request to {0} failed: {1}",
                            args.getServerAddress().toString(),
                            e.getException().getMessage()
                    );

                    Log.error(message);

                    // Example: with two server addresses, a failure at index 0 moves to index 1,
                    // and a failure there reports failure and completion to the caller.
                    if (!serverAllocateNext(args))
                    {
                        raiseServerAllocateFailure(args, new Exception(message, e.getException()));
                        raiseServerAllocateComplete(args);
                    }
                }
            }
        }
    }

    /**
     * Moves args to the next server address and restarts there from attempt 0. Returns false,
     * without changing args, when the current server was the last one.
     */
    private boolean serverAllocateNext(ICEServerAllocateArgs args) throws Exception
    {
        int nextIndex = args.getServerAddressIndex() + 1;

        if (nextIndex >= ArrayExtensions.getLength(getServerAddresses()))
        {
            return false;
        }

        args.setServerAddress(getServerAddresses()[nextIndex]);
        args.setServerAddressIndex(nextIndex);
        serverAllocate(args);

        return true;
    }

    /**
     * Turns an allocate response into candidates. A response from an address other than the one
     * targeted is handled as a failure and moves on to the next server.
     */
    private void serverAllocateSuccess(ICESendRequestSuccessArgs e) throws Exception
    {
        if (e.getDiscardedPacketCount() > 0)
        {
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded while allocating for {1} stream.",
                        new String[] {
                                IntegerExtensions.toString(e.getDiscardedPacketCount()),
                                getSdpMediaType()
                        }
                );
            }
        }

        ICEServerAllocateArgs args = (ICEServerAllocateArgs)(e.getDynamicValue(_serverAllocateArgsKey));

        if (!e.getRemoteAddress().equals(args.getServerAddress()))
        {
            String message = StringExtensions.format("TURN allocate response source {0} does not match targeted endpoint {1}.",
                    e.getRemoteAddress().toString(),
                    args.getServerAddress().toString()
            );

            Log.error(message);

            if (!serverAllocateNext(args))
            {
                raiseServerAllocateFailure(args, new Exception(message));
                raiseServerAllocateComplete(args);
            }
        } else
        {
            STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
            STUNRealmAttribute realmAttribute = e.getRequest().getRealm();

            STUNLifetimeAttribute lifetime = e.getResponse().getLifetime();
            ICEHostCandidate hostCandidate = args.getHostCandidate();
            STUNXorMappedAddressAttribute xorMappedAddress = e.getResponse().getXorMappedAddress();
            STUNXorRelayedAddressAttribute xorRelayedAddress = e.getResponse().getXorRelayedAddress();

            // An unspecified relayed address is replaced by the server address.
            if (TransportAddress.isAny(xorRelayedAddress.getIPAddress()))
            {
                xorRelayedAddress.setIPAddress(args.getServerAddress().getIPAddress());
            }

            // Construct.
            ICEServerReflexiveCandidate serverReflexiveCandidate = new ICEServerReflexiveCandidate(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort(), hostCandidate.getComponent(), hostCandidate, args.getServerAddress());
            // The mapped address becomes the relayed candidate's related address. Realm and nonce
            // come from the request that succeeded, falling back to the args realm and an empty
            // nonce, so the relayed candidate keeps the credentials that worked.
            ICERelayedCandidate relayedCandidate = new ICERelayedCandidate(
                    xorRelayedAddress.getIPAddress(),
                    xorRelayedAddress.getPort(),
                    hostCandidate.getComponent(),
                    hostCandidate,
                    new TransportAddress(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort()),
                    args.getServerAddress(),
                    lifetime.getLifetime(),
                    args.getUsername(),
                    realmAttribute == null ? args.getRealm() : realmAttribute.getValue(),
                    args.getPassword(),
                    nonceAttribute == null ? StringExtensions.empty : nonceAttribute.getValue()
            );

            // Raise.
            raiseServerAllocateSuccess(args, serverReflexiveCandidate, relayedCandidate);

            // Conclude.
            raiseServerAllocateComplete(args);
        }
    }

    /**
     * Sends one STUN binding request with no credentials, only the nonce when one is given.
     */
    private void serverBind(ICEServerBindArgs args, int attempt, String nonce) throws Exception
    {
        // Construct message.
        STUNBindingRequest bindRequest = new STUNBindingRequest();

        if (!StringExtensions.isNullOrEmpty(nonce))
        {
            bindRequest.setNonce(new STUNNonceAttribute(nonce));
        }

        // Send message.
        ICESendRequestArgs sendArgs = new ICESendRequestArgs(bindRequest, args.getServerAddress());
        sendArgs.setAttempt(attempt);
        sendArgs.setMaxAttempts(7);
        sendArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
            public void invoke(ICESendRequestSuccessArgs e)
            {
                try
                {
                    serverBindSuccess(e);
                }
                catch (Exception ex)
                {

                }
            }
        });
        sendArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
            public void invoke(ICESendRequestFailureArgs e)
            {
                try
                {
                    serverBindFailure(e);
                }
                catch (Exception ex)
                {

                }
            }
        });
        sendArgs.setDynamicValue(_serverBindArgsKey, args);
        args.getHostCandidate().getMessageBroker().sendRequest(sendArgs);
    }

    private void serverBind(ICEServerBindArgs args) throws Exception
    {
        serverBind(args, 0, null);
    }

    /**
     * Mirrors serverAllocateFailure for bindings, with two differences: unauthorized is not
     * retried, and only a server error raises the attempt, so stale-nonce and try-alternate
     * retries keep the same attempt.
     */
    private void serverBindFailure(ICESendRequestFailureArgs e) throws Exception
    {
        ICEServerBindArgs args = (ICEServerBindArgs)(e.getDynamicValue(_serverBindArgsKey));

        if (!getCompleted())
        {
            if (e.getAttempt() >= 3)
            {
                String message = StringExtensions.format("STUN bind request to {0} failed after several attempts. {1}",
                        args.getServerAddress().toString(),
                        e.getException().getMessage()
                );

                Log.error(message);

                if (!serverBindNext(args))
                {
                    raiseServerBindFailure(args, new Exception(message, e.getException()));
                    raiseServerBindComplete(args);
                }
            } else
            {
                // Handle authentication failures.
                String nonce = null;

                STUNNonceAttribute nonceAttribute;

                nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null)
                {
                    nonce = nonceAttribute.getValue();
                }

                boolean staleNonce = e.getException() instanceof STUNStaleNonceException;
                boolean tryAlternate = e.getException() instanceof STUNTryAlternateException;
                boolean serverError = e.getException() instanceof STUNServerErrorException;

                if (staleNonce || tryAlternate || serverError)
                {
                    int nextAttempt = e.getAttempt();

                    if (staleNonce)
                    {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)(e.getException());

                        // The nonce is read from the exception without a null check.
                        nonce = staleNonceException.getNonce().getValue();
                    } else if (tryAlternate)
                    {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)(e.getException());
                        args.setServerAddress(new TransportAddress(
                                tryAlternateException.getAlternateServer().getIPAddress(),
                                tryAlternateException.getAlternateServer().getPort()
                        ));
                    } else
                    {
                        nextAttempt++;
                    }

                    // Retry again.
                    ManagedThread.sleep(20);
                    serverBind(args, nextAttempt, nonce);
                } else
                {
                    // Fail immediately in all other cases.

                    String message = StringExtensions.format("STUN bind request to {0} failed: {1}",
                            args.getServerAddress().toString(),
                            e.getException().getMessage()
                    );

                    Log.error(message);

                    if (!serverBindNext(args))
                    {
                        raiseServerBindFailure(args, new Exception(message, e.getException()));
                        raiseServerBindComplete(args);
                    }
                }
            }
        }
    }

    /**
     * Same walk over the server addresses as serverAllocateNext, restarting the binding at attempt
     * 0.
     */
    private boolean serverBindNext(ICEServerBindArgs args) throws Exception
    {
        int nextIndex = args.getServerAddressIndex() + 1;

        if (nextIndex >= ArrayExtensions.getLength(getServerAddresses()))
        {
            return false;
        }

        args.setServerAddress(getServerAddresses()[nextIndex]);
        args.setServerAddressIndex(nextIndex);
        serverBind(args);

        return true;
    }

    /**
     * Builds a server-reflexive candidate from the response. A reply from an unexpected source is
     * handled as a failure and moves on to the next server.
     */
    private void serverBindSuccess(ICESendRequestSuccessArgs e) throws Exception
    {
        if (e.getDiscardedPacketCount() > 0)
        {
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded while binding for {1} stream.",
                        new String[] {
                                IntegerExtensions.toString(e.getDiscardedPacketCount()),
                                getSdpMediaType()
                        }
                );
            }
        }

        ICEServerBindArgs args = (ICEServerBindArgs)(e.getDynamicValue(_serverBindArgsKey));

        if (!e.getRemoteAddress().equals(args.getServerAddress()))
        {
            String message = StringExtensions.format("STUN bind response source {0} does not match targeted endpoint {1}.",
                    e.getRemoteAddress().toString(),
                    args.getServerAddress().toString()
            );

            Log.error(message);

            if (!serverBindNext(args))
            {
                raiseServerBindFailure(args, new Exception(message));
                raiseServerBindComplete(args);
            }
        } else
        {
            String ipAddress = null;
            int port = 0;
            ICEHostCandidate hostCandidate = args.getHostCandidate();
            STUNXorMappedAddressAttribute xorMappedAddress = e.getResponse().getXorMappedAddress();

            // XOR-MAPPED-ADDRESS is preferred and MAPPED-ADDRESS is the fallback. With neither,
            // the candidate is still built with a null address and port 0.
            if (xorMappedAddress != null)
            {
                ipAddress = xorMappedAddress.getIPAddress();
                port = xorMappedAddress.getPort();
            } else
            {
                STUNMappedAddressAttribute mappedAddress = e.getResponse().getMappedAddress();

                if (mappedAddress != null)
                {
                    ipAddress = mappedAddress.getIPAddress();
                    port = mappedAddress.getPort();
                }
            }

            // Create candidate.
            ICEServerReflexiveCandidate serverReflexiveCandidate = new ICEServerReflexiveCandidate(ipAddress, port, hostCandidate.getComponent(), hostCandidate, args.getServerAddress());

            // Raise.
            raiseServerBindSuccess(args, serverReflexiveCandidate);

            // Conclude.
            raiseServerBindComplete(args);
        }
    }

    void setAgent(ICEAgent value)
    {
        _agent = value;
    }

    void setCertificate(Certificate value)
    {
        _certificate = value;
    }

    private void setCheckList(ICECheckList value)
    {
        _checkList = value;
    }

    void setCname(String value)
    {
        _cname = value;
    }

    public void setCompleted(boolean value)
    {
        _completed = value;
    }

    private void setComponent(ICEComponent value)
    {
        _component = value;
    }

    private void setCryptoAttributes(ArrayList<SDPCryptoAttribute> value)
    {
        _cryptoAttributes = value;
    }

    public void setDisabled(boolean value)
    {
        _disabled = value;
    }

    /**
     * Null turns the DTLS offer off; otherwise the fingerprint is stored where
     * getFingerprintAttribute reads it.
     */
    private void setFingerprintAttribute(SDPFingerprintAttribute value)
    {
        if (value == null)
        {
            _offerDtls = false;
        } else
        {
            _dtlsLocalFingerprint = value.getFingerprint();
            _dtlsLocalFingerprintAlgorithm = value.getHashFunction();
        }
    }

    private void setIndex(int value)
    {
        _index = value;
    }

    public void setKeepAlive(ICEKeepAlive value)
    {
        _keepAlive = value;
    }

    void setPassword(String value)
    {
        _password = value;
    }

    void setPeerPassword(String value)
    {
        _peerPassword = value;
    }

    void setPeerUsername(String value)
    {
        _peerUsername = value;
    }

    /**
     * Null turns DTLS use off; otherwise it stores the peer's fingerprint for
     * verifyRemoteCertificate, which needs it before the handshake runs.
     */
    public void setRemoteFingerprintAttribute(SDPFingerprintAttribute value)
    {
        if (value == null)
        {
            _useDtls = false;
        } else
        {
            _dtlsRemoteFingerprint = value.getFingerprint();
            _dtlsRemoteFingerprintAlgorithm = value.getHashFunction();
        }
    }

    private void setSdpMediaType(String value)
    {
        _sdpMediaType = value;
    }

    private void setServerAddresses(TransportAddress[] value)
    {
        _serverAddresses = value;
    }

    void setUsername(String value)
    {
        _username = value;
    }

    private void setValidList(ICEValidList value)
    {
        _validList = value;
    }

    // Private Fields

    private Certificate _localCertificate = null;
    private DTLSClient _dtlsClient;
    private DTLSServer _dtlsServer;
    private Object _dtlsStateLock = new Object();

    private boolean _dtlsIsServer = false;

    private ManagedThread _dtlsThread;

    /**
     * Starts the handshake at most once: only the first call on an Inactive stream moves it to
     * Running and launches the background thread. Later calls, including those after Finished or
     * Failed, return at once.
     */
    public void startDtls() throws Exception, TLSFatalAlert
    {
        synchronized (_dtlsStateLock)
        {
            if (_dtlsState != ICEDtlsState.Inactive)
            {
                return;
            }

            _dtlsState = ICEDtlsState.Running;
        }

        _dtlsThread = new ManagedThread(new SingleAction<ManagedThread>() {
            public void invoke(ManagedThread thread) {
                try
                {
                    doDtls(thread);
                }
                catch (Exception ex)
                {

                }
            }
        });
        // A background thread does not keep the process alive, even when the handshake is still
        // waiting for the peer.
        _dtlsThread.setIsBackground(true);
        _dtlsThread.start();
    }

    public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream value) throws Exception
    {
        int[] payloadTypes;

        payloadTypes = new int[ArrayExtensions.getLength(value.getMediaFormats())];
        for (int i = 0; i < ArrayExtensions.getLength(value.getMediaFormats()); i++)
        {
            payloadTypes[i] = value.getMediaFormats()[i].getRtpPayloadType();
        }

        SDPRtpAvpMedia media = new SDPRtpAvpMedia(
                value.getSdpMediaType(),
                value.getDisabled() ? 0 : 1,
                ArrayExtensions.getLength(value.getCryptoAttributes()) == 0 ? SDPRtpAvpMedia.getRTPAVPFTransportProtocol() : SDPRtpAvpMedia.getRTPSAVPFTransportProtocol(),
                payloadTypes
        );
        SDPMediaDescription mediaDescription = new SDPMediaDescription(media);

        mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));

        // Set up media attributes.
        mediaDescription.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
        mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(value.getUsername()));
        mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(value.getPassword()));
        mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());
        mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());

        SDPFingerprintAttribute fingerprintAttribute = value.getFingerprintAttribute();

        if (fingerprintAttribute != null)
        {
            mediaDescription.addMediaAttribute(fingerprintAttribute);
        }

        // Crypto attributes are added when controlling or when no fingerprint is offered.
        if (value.getAgent().getRole() == ICEAgentRole.Controlling ||
                fingerprintAttribute == null)
        {
            // Set up crypto attributes.
            for (SDPCryptoAttribute cryptoAttribute : value.getCryptoAttributes())
            {
                mediaDescription.addMediaAttribute(cryptoAttribute);
            }
        }

        // Set up RTP map attributes.
        for (ICEMediaFormat mediaFormat : value.getMediaFormats())
        {
            mediaDescription.addMediaAttribute(new SDPRtpMapAttribute(mediaFormat.getRtpPayloadType(), mediaFormat.getEncodingName(), mediaFormat.getClockRate(), mediaFormat.getEncodingParameters()));
        }

        return mediaDescription;
    }

    public SDPMediaDescription toSDPMediaDescription() throws Exception
    {
        return toSDPMediaDescription(this);
    }

    public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] mediaStreams) throws Exception
    {
        ArrayList<SDPMediaDescription> mediaDescriptions = new ArrayList<SDPMediaDescription>();

        for (ICEMediaStream mediaStream : mediaStreams)
        {
            mediaDescriptions.add(toSDPMediaDescription(mediaStream));
        }

        return mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    @Override
    public String toString()
    {
        return getSdpMediaType();
    }

    /**
     * Checks the peer's first certificate against the fingerprint from its SDP. No certificate
     * raises bad_certificate. An unknown hash name or a mismatch raises access_denied, which ends
     * the handshake.
     */
    private void verifyRemoteCertificate(TLSCertificate certificate) throws TLSFatalAlert, Exception
    {
        if (certificate == null ||
                certificate.getCertificates() == null ||
                ArrayExtensions.getLength(certificate.getCertificates()) == 0)
        {
            throw new TLSFatalAlert(AlertDescription.bad_certificate);
        }

        X509Certificate remoteCertificate = certificate.getCertificates()[0];
        String fingerprint = null;

        // The hash name is compared in lower case, so "SHA-256" and "sha256" both select SHA-256.
        String fingerprintHashFunction = StringExtensions.toLower(_dtlsRemoteFingerprintAlgorithm);

        if (fingerprintHashFunction.equals("sha2") ||
                fingerprintHashFunction.equals("sha256") ||
                fingerprintHashFunction.equals("sha-256"))
        {
            fingerprint = remoteCertificate.getSha256FingerprintString();
        } else if (fingerprintHashFunction.equals("sha") ||
                fingerprintHashFunction.equals("sha1") ||
                fingerprintHashFunction.equals("sha-1"))
        {
            fingerprint = remoteCertificate.getSha1FingerprintString();
        } else
        {
            throw new TLSFatalAlert(AlertDescription.access_denied);
        }

        // Colons are stripped and both sides are lower-cased before comparing. Example:
        // "AB:CD:..." from SDP is compared as "abcd...".
        if (!Objects.equals(StringExtensions.toLower(fingerprint), StringExtensions.toLower(_dtlsRemoteFingerprint.replace(":", ""))))
        {
            throw new TLSFatalAlert(AlertDescription.access_denied);
        }
    }

    /**
     * Runs on the DTLS server side when the client presents its certificate.
     */
    private void verifyRemoteClientCertificate(TLSClientCertificateReceivedArgs e) throws TLSFatalAlert, Exception
    {
        verifyRemoteCertificate(e.getClientCertificate());
    }

    /**
     * Runs on the DTLS client side when the server presents its certificate.
     */
    private void verifyRemoteServerCertificate(TLSServerCertificateReceivedArgs e) throws TLSFatalAlert, Exception
    {
        verifyRemoteCertificate(e.getServerCertificate());
    }
}
