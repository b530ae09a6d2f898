/*
 * In-process UDP for a network without real sockets. bind registers the socket in a process-wide
 * map under "ip:port"; send looks up the target there and calls its deliver, which queues the
 * datagram or hands it to the one pending receiveAsync. Receive callbacks always run on a shared
 * pool of daemon threads, while sendAsync calls its callbacks on the caller's thread. close
 * unregisters the socket, drops its queue and fails any pending receive.
 */
package fm.icelink;

import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A UDP socket of the in-process network. Bound sockets are registered by "ip:port"; a datagram
 * sent to an address with no bound socket is dropped, as UDP would. Receive callbacks always run
 * later on an executor thread, never on the caller's stack.
 */
class VirtualUdpSocket
{
    /**
     * Shared by every socket in the process; send finds its target here by "ip:port".
     */
    private static ConcurrentHashMap<String, VirtualUdpSocket> _sockets = new ConcurrentHashMap<String, VirtualUdpSocket>();
    /**
     * Counts up across all sockets; nextPort maps it into the dynamic port range.
     */
    private static AtomicInteger _portCounter = new AtomicInteger();
    /**
     * Daemon threads, so pending receive callbacks don't keep the process alive.
     */
    private static ExecutorService _executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * ipAddress and port are the sender's, as reported to the receiver.
     */
    private record Datagram(byte[] buffer, String ipAddress, int port) { }

    private String _localIPAddress;
    private int _localPort;
    /**
     * Volatile because send and getIsClosed read it without taking the lock.
     */
    private volatile boolean _isClosed;
    /**
     * Datagrams that arrived while no receive was pending; guarded by this socket's lock.
     */
    private ArrayDeque<Datagram> _queue = new ArrayDeque<Datagram>();
    /**
     * The single pending receive; set by receiveAsync and cleared by whichever of deliver or close
     * hands it off.
     */
    private UdpReceiveArgs _receiveArgs;

    public VirtualUdpSocket(VirtualAdapter adapter)
    {
    }

    /**
     * Port 0 picks a free port, counting up from 49152.
     */
    public void bind(String ipAddress, int port) throws Exception
    {
        int p = (port == 0) ? nextPort() : port;
        // putIfAbsent claims the key atomically, so two sockets never bind the same address and
        // port.
        while (_sockets.putIfAbsent(ipAddress + ":" + p, this) != null)
        {
            // An explicit port that is taken fails, while port 0 keeps trying the next counter
            // value.
            if (port != 0)
            {
                throw new Exception("Address is already in use.");
            }
            p = nextPort();
        }
        _localIPAddress = ipAddress;
        _localPort = p;
    }

    private static int nextPort()
    {
        // The modulo keeps results in 49152..65535: counter 16384 wraps back to 49152.
        return 49152 + (_portCounter.getAndIncrement() % 16384);
    }

    public void close()
    {
        // Removes the entry only if it still maps to this socket.
        _sockets.remove(_localIPAddress + ":" + _localPort, this);
        UdpReceiveArgs args;
        synchronized (this)
        {
            _isClosed = true;
            _queue.clear();
            args = _receiveArgs;
            // Taking the pending receive under the lock ensures only one of close or deliver
            // completes it.
            _receiveArgs = null;
        }
        if (args != null)
        {
            // Called outside the lock; the pending receive gets onFailure and then onComplete.
            complete(args, null);
        }
    }

    /**
     * Runs the receive callbacks on an executor thread: onSuccess with the datagram, or onFailure
     * when there is none (the socket closed), then onComplete.
     */
    private static void complete(UdpReceiveArgs args, Datagram datagram)
    {
        _executor.execute(() -> {
            if (datagram != null)
            {
                args.getOnSuccess().invoke(new UdpReceiveSuccessArgs(args.getState(), datagram.buffer(), datagram.ipAddress(), datagram.port(), 0));
            }
            else
            {
                args.getOnFailure().invoke(new UdpReceiveFailureArgs(args.getState(), new Exception("Socket is closed.")));
            }
            args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState()));
        });
    }

    private void deliver(Datagram datagram)
    {
        UdpReceiveArgs args;
        synchronized (this)
        {
            // Datagrams arriving after close are dropped.
            if (_isClosed)
            {
                return;
            }
            if (_receiveArgs == null)
            {
                // No receive is waiting, so the datagram waits in the queue for the next
                // receiveAsync.
                _queue.add(datagram);
                return;
            }
            args = _receiveArgs;
            _receiveArgs = null;
        }
        // Callbacks are queued to the executor outside the lock, so a callback that calls
        // receiveAsync again does not deadlock.
        complete(args, datagram);
    }

    public boolean getIsClosed()
    {
        return _isClosed;
    }

    public String getLocalIPAddress()
    {
        return _localIPAddress;
    }

    public int getLocalPort()
    {
        return _localPort;
    }

    /**
     * Hands the next datagram to args' callbacks, now if one is queued, otherwise when one arrives.
     */
    public void receiveAsync(UdpReceiveArgs args)
    {
        Datagram datagram;
        synchronized (this)
        {
            // A queued datagram is served first, even if the socket has since closed.
            datagram = _queue.poll();
            // With nothing queued on an open socket, the receive waits; on a closed socket it
            // fails at once.
            if (datagram == null && !_isClosed)
            {
                _receiveArgs = args;
                return;
            }
        }
        complete(args, datagram);
    }

    public int send(byte[] buffer, String ipAddress, int port) throws Exception
    {
        if (_isClosed)
        {
            throw new Exception("Socket is closed.");
        }
        // No socket bound at that address means the datagram is silently dropped.
        VirtualUdpSocket target = _sockets.get(ipAddress + ":" + port);
        if (target != null)
        {
            // The buffer is cloned, so the sender may reuse its array after send returns.
            target.deliver(new Datagram(buffer.clone(), _localIPAddress, _localPort));
        }
        // The full length is reported even when nothing received the datagram.
        return buffer.length;
    }

    public void sendAsync(UdpSendArgs args)
    {
        try
        {
            // Runs synchronously: delivery, and the success or failure callback below, happen on
            // the caller's thread.
            send(args.getBuffer(), args.getIPAddress(), args.getPort());
        }
        catch (Exception ex)
        {
            // The failure callback is optional; without one, a send on a closed socket is ignored.
            if (args.getOnFailure() != null)
            {
                args.getOnFailure().invoke(new UdpSendFailureArgs(args.getState(), ex));
            }
            return;
        }
        if (args.getOnSuccess() != null)
        {
            args.getOnSuccess().invoke(new UdpSendSuccessArgs(args.getState()));
        }
    }
}
