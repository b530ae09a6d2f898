/*
 * Keeps registered server-reflexive and relayed candidates alive from two background threads:
 * every 30000 ms one calls keepAlive on each server-reflexive candidate and the other calls
 * refresh on each relayed candidate. Candidates are added under one lock per list, and each loop
 * copies its list under that lock and iterates the copy, so additions never wait on the network
 * calls. start launches whichever loop is not flagged as running, and each loop keeps going only
 * while its flag is set and its thread is still the current one for that list.
 */
package fm.icelink;

import fm.ArrayListExtensions;
import fm.ManagedThread;
import fm.SingleAction;

import java.util.ArrayList;

class ICEKeepAlive
{
    /**
     * Volatile because start and stop write these flags on the caller's thread while the loop
     * threads read them.
     */
    private volatile boolean _relayedCandidatesRunning;
    private volatile boolean _serverReflexiveCandidatesRunning;
    private Object _relayedCandidatesLock;
    private Object _serverReflexiveCandidatesLock;

    public void addRelayedCandidate(ICERelayedCandidate relayedCandidate)
    {
        synchronized (_relayedCandidatesLock)
        {
            _relayedCandidates.add(relayedCandidate);
        }
    }

    public void addServerReflexiveCandidate(ICEServerReflexiveCandidate serverReflexiveCandidate)
    {
        synchronized (_serverReflexiveCandidatesLock)
        {
            _serverReflexiveCandidates.add(serverReflexiveCandidate);
        }
    }

    private ManagedThread getRelayedCandidatesThread()
    {
        return _relayedCandidatesThread;
    }
    private volatile ManagedThread _relayedCandidatesThread;

    /**
     * True only when both loops are flagged as running; right after stop it is false even while
     * the loop threads are still finishing a sleep.
     */
    public boolean getRunning()
    {
        return (_serverReflexiveCandidatesRunning && _relayedCandidatesRunning);
    }

    private ManagedThread getServerReflexiveCandidatesThread()
    {
        return _serverReflexiveCandidatesThread;
    }
    private volatile ManagedThread _serverReflexiveCandidatesThread;

    public ICEKeepAlive()
    {
        _relayedCandidates = new ArrayList<ICERelayedCandidate>();
        _serverReflexiveCandidatesLock = new Object();
        _relayedCandidatesLock = new Object();
        _serverReflexiveCandidatesRunning = false;
        _relayedCandidatesRunning = false;
    }

    private void relayedCandidatesLoop(ManagedThread thread) throws Exception
    {
        // A stop followed by a start within one sleep sets the flag true again, so the flag alone
        // would not end the old thread; comparing against the current thread field does.
        while (_relayedCandidatesRunning && thread == getRelayedCandidatesThread())
        {
            thread.loopBegin();

            ArrayList<ICERelayedCandidate> relayedCandidates;
            synchronized (_relayedCandidatesLock)
            {
                // Snapshot taken under the lock; refresh calls then run without it, and candidates
                // added meanwhile are picked up on the next pass.
                relayedCandidates = ArrayListExtensions.createArray(_relayedCandidates);
            }

            for (ICERelayedCandidate relayedCandidate : relayedCandidates.toArray(new ICERelayedCandidate[0]))
            {
                // One candidate that throws does not end the loop for the others.
                try
                {
                    relayedCandidate.refresh();
                }
                catch (Exception ex)
                {

                }
            }

            // Each candidate is refreshed once per pass, so passes are 30000 ms apart plus the
            // time the refresh calls themselves take.
            ManagedThread.sleep(_keepAliveInterval);

            thread.loopEnd();
        }
    }
    private ArrayList<ICERelayedCandidate> _relayedCandidates;

    private void serverReflexiveCandidatesLoop(ManagedThread thread) throws Exception
    {
        while (_serverReflexiveCandidatesRunning && thread == getServerReflexiveCandidatesThread())
        {
            thread.loopBegin();

            ArrayList<ICEServerReflexiveCandidate> serverReflexiveCandidates;
            synchronized (_serverReflexiveCandidatesLock)
            {
                // Same snapshot approach as the relayed loop, so addServerReflexiveCandidate is
                // never held up by keepAlive calls.
                serverReflexiveCandidates = ArrayListExtensions.createArray(_serverReflexiveCandidates);
            }

            for (ICEServerReflexiveCandidate serverReflexiveCandidate :
                    serverReflexiveCandidates.toArray(new ICEServerReflexiveCandidate[0]))
            {
                try
                {
                    serverReflexiveCandidate.keepAlive();
                }
                catch (Exception ex)
                {

                }
            }

            ManagedThread.sleep(_keepAliveInterval);

            thread.loopEnd();
        }
    }
    private ArrayList<ICEServerReflexiveCandidate> _serverReflexiveCandidates = new ArrayList<ICEServerReflexiveCandidate>();

    private void setRelayedCandidatesThread(ManagedThread value)
    {
        _relayedCandidatesThread = value;
    }

    private void setServerReflexiveCandidatesThread(ManagedThread value)
    {
        _serverReflexiveCandidatesThread = value;
    }

    /**
     * Each half starts on its own, so a call when only one loop is flagged as running starts just
     * the missing one. The thread field is set before the thread starts, so the new loop's
     * identity check finds itself current on its first pass.
     */
    public void start() throws Exception
    {
        if (!_serverReflexiveCandidatesRunning)
        {
            _serverReflexiveCandidatesRunning = true;
            setServerReflexiveCandidatesThread(new ManagedThread(new SingleAction<ManagedThread>() {
                public void invoke(ManagedThread thread) {
                    try {
                        serverReflexiveCandidatesLoop(thread);
                    } catch (Exception ex) {

                    }
                }
            }));
            getServerReflexiveCandidatesThread().setIsBackground(true);
            getServerReflexiveCandidatesThread().start();
        }

        if (!_relayedCandidatesRunning)
        {
            _relayedCandidatesRunning = true;
            setRelayedCandidatesThread(new ManagedThread(new SingleAction<ManagedThread>() {
                public void invoke(ManagedThread thread) {
                    try {
                        relayedCandidatesLoop(thread);
                    } catch (Exception ex) {

                    }
                }
            }));
            getRelayedCandidatesThread().setIsBackground(true);
            getRelayedCandidatesThread().start();
        }
    }

    /**
     * Only clears the flags. Each loop exits at its next check, which may be up to one 30000 ms
     * sleep later; a loop whose thread a later start has replaced exits there too. The threads are
     * not joined.
     */
    public void stop()
    {
        if (_serverReflexiveCandidatesRunning)
        {
            _serverReflexiveCandidatesRunning = false;
        }

        if (_relayedCandidatesRunning)
        {
            _relayedCandidatesRunning = false;
        }
    }
    /**
     * Shared by both loops: milliseconds slept after each pass.
     */
    private int _keepAliveInterval = 30000;
}
