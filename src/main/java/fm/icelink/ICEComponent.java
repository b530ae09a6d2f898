/*
 * Pairs are made from both sides: adding a local candidate pairs it with every remote candidate
 * seen so far, and adding a remote candidate pairs it with every kept local one, so whichever
 * arrives second produces the pair. New pairs start Waiting, with a priority from the agent's
 * role, and are returned to the caller instead of being put on a check list here. The snapshot
 * getters copy the lists under the same lock.
 */
package fm.icelink;

import fm.Holder;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One component of a media stream (RTP and RTCP share it): its local and remote candidates and
 * the pairs made from them. Candidates arrive on several threads, so the lists are locked.
 */
class ICEComponent
{
    private int _id;
    private ICEMediaStream _mediaStream;
    private long _synchronizationSource;
    private ArrayList<ICECandidate> _candidates = new ArrayList<ICECandidate>();
    private ArrayList<ICEHostCandidate> _hostCandidates = new ArrayList<ICEHostCandidate>();
    private ArrayList<ICECandidate> _remoteCandidates = new ArrayList<ICECandidate>();
    /**
     * Guards all three candidate lists, so that pairing and adding happen together and no
     * candidate is missed or paired twice.
     */
    private Object _lock = new Object();

    public ICEComponent(int id, ICEMediaStream mediaStream)
    {
        _id = id;
        _mediaStream = mediaStream;
        // A random non-zero 32-bit unsigned SSRC.
        _synchronizationSource = ThreadLocalRandom.current().nextLong(1L, 1L << 32);
    }

    /**
     * Every host candidate is recorded (its socket is closed later). A suppressed candidate is
     * neither kept nor paired and yields false. A server reflexive candidate is kept but not
     * paired: its checks run from its base, the host candidate (RFC 8445 §6.1.2.4).
     */
    public boolean addCandidate(ICECandidate local, ICEAgent agent, Holder<ICECandidatePair[]> newPairs)
    {
        ArrayList<ICECandidatePair> pairs = new ArrayList<ICECandidatePair>();
        synchronized (_lock)
        {
            if (local instanceof ICEHostCandidate)
            {
                // Recorded before the suppression test, so suppressed host candidates still appear
                // in getHostCandidates.
                _hostCandidates.add((ICEHostCandidate)local);
            }
            if (isSuppressed(local))
            {
                return false;
            }
            _candidates.add(local);
            if (!(local instanceof ICEServerReflexiveCandidate))
            {
                for (ICECandidate remote : _remoteCandidates)
                {
                    pairs.add(createPair(local, remote, agent.getRole()));
                }
            }
        }
        // The holder is filled only on success; for a suppressed candidate it keeps whatever value
        // it had before.
        newPairs.setValue(pairs.toArray(new ICECandidatePair[0]));
        return true;
    }

    public ICECandidatePair[] addRemoteCandidate(ICECandidate remote, ICEAgentRole role)
    {
        ArrayList<ICECandidatePair> pairs = new ArrayList<ICECandidatePair>();
        synchronized (_lock)
        {
            _remoteCandidates.add(remote);
            for (ICECandidate local : _candidates)
            {
                // Server reflexive local candidates are skipped here, as in addCandidate, so no
                // pair ever uses one.
                if (!(local instanceof ICEServerReflexiveCandidate))
                {
                    pairs.add(createPair(local, remote, role));
                }
            }
        }
        return pairs.toArray(new ICECandidatePair[0]);
    }

    private ICECandidatePair createPair(ICECandidate local, ICECandidate remote, ICEAgentRole role)
    {
        ICECandidatePair pair = new ICECandidatePair(local, remote, this);
        // Priority is computed from the role given at creation.
        pair.setPriority(role);
        pair.setState(ICECandidatePairState.Waiting);
        return pair;
    }

    public ICECandidate[] getCandidates()
    {
        synchronized (_lock)
        {
            return _candidates.toArray(new ICECandidate[0]);
        }
    }

    public ICEHostCandidate[] getHostCandidates()
    {
        synchronized (_lock)
        {
            return _hostCandidates.toArray(new ICEHostCandidate[0]);
        }
    }

    public int getId()
    {
        return _id;
    }

    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public boolean isSuppressed(ICECandidate local)
    {
        // Each candidate kind is suppressed by its own stream flag; peer reflexive candidates are
        // never suppressed.
        return (local instanceof ICEHostCandidate && _mediaStream.getSuppressPrivateCandidates())
                || (local instanceof ICEServerReflexiveCandidate && _mediaStream.getSuppressPublicCandidates())
                || (local instanceof ICERelayedCandidate && _mediaStream.getSuppressRelayCandidates());
    }
}
