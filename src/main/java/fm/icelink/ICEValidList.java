/*
 * Collects candidate pairs without duplicates, as judged by equals. Every method holds the
 * instance lock, so checks on several threads can add and read at the same time.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * The pairs whose checks succeeded, in the order they succeeded.
 */
class ICEValidList
{
    private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();

    public synchronized void addCandidatePair(ICECandidatePair pair)
    {
        if (!_candidatePairs.contains(pair))
        {
            _candidatePairs.add(pair);
        }
    }

    public synchronized ICECandidatePair[] getCandidatePairs()
    {
        // Returns a new array, so callers can iterate over it while pairs are still being added.
        return _candidatePairs.toArray(new ICECandidatePair[0]);
    }

    public synchronized boolean getHasNominated()
    {
        for (ICECandidatePair pair : _candidatePairs)
        {
            if (pair.getNominated())
            {
                return true;
            }
        }
        return false;
    }
}
