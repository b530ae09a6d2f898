/*
 * Holds one media stream's candidate pairs and serves as both its check list and its valid list,
 * ordered by priority with duplicates dropped. Every pair operation is synchronized, and
 * getCandidatePairs returns a snapshot array, so callers can iterate over it while other threads
 * add pairs.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * The candidate pairs of one media stream, kept in descending priority.
 */
class ICECheckList
{
    private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
    /**
     * Volatile because the check thread and the agent read and write the state without the list's
     * lock.
     */
    private volatile ICECheckListState _state = ICECheckListState.Running;

    /**
     * A pair equal to one already in the list is ignored. Among equal priorities the earlier pair
     * stays first.
     */
    public synchronized void addCandidatePair(ICECandidatePair pair)
    {
        if (_candidatePairs.contains(pair))
        {
            return;
        }
        int i = 0;
        // Example: with priorities 9, 5, 5, 2 a new pair of priority 5 stops at index 3, so it
        // goes after both existing 5s and before the 2.
        while (i < _candidatePairs.size() && _candidatePairs.get(i).getPriority() >= pair.getPriority())
        {
            i++;
        }
        _candidatePairs.add(i, pair);
    }

    public synchronized ICECandidatePair findMatchingCandidatePair(ICECandidatePair pair)
    {
        int i = _candidatePairs.indexOf(pair);
        // Returns the stored pair, not the argument, so callers see the state kept in the list.
        return (i < 0) ? null : _candidatePairs.get(i);
    }

    public synchronized ICECandidate findMatchingRemoteCandidate(String ipAddress, int port)
    {
        TransportAddress address = new TransportAddress(ipAddress, port);
        for (ICECandidatePair pair : _candidatePairs)
        {
            if (address.equals(pair.getRemoteCandidate()))
            {
                return pair.getRemoteCandidate();
            }
        }
        return null;
    }

    public synchronized ICECandidatePair[] getCandidatePairs()
    {
        return _candidatePairs.toArray(new ICECandidatePair[0]);
    }

    public ICECheckListState getState()
    {
        return _state;
    }

    public void setState(ICECheckListState value)
    {
        _state = value;
    }
}
