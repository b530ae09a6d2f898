// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP on a DatagramSocket. A reader thread queues datagrams; receiveAsync never blocks: it hands
 * out a queued datagram at once or leaves the args pending, and the pending args' callbacks then
 * run on a pool thread when the next datagram arrives (or failure when the socket closes).
 */
public class UdpSocket {
    private static final ExecutorService _callbacks = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-udp-callback");
        t.setDaemon(true);
        return t;
    });

    private record Packet(byte[] data, String ip, int port) { }

    private final Object _lock = new Object();
    private final ArrayDeque<Packet> _queue = new ArrayDeque<Packet>();
    private DatagramSocket _socket;
    private String _localIPAddress;
    private int _maxQueuedPackets = -1;
    private int _discardedPacketCount;
    private UdpReceiveArgs _pending;
    private volatile boolean _closed;

    /**
     * The isIPv6 argument is ignored in this stub, so the address family comes only from the
     * address later given to bind, unlike the library socket, which takes its family from this
     * flag.
     */
    public UdpSocket(boolean isIPv6) { }

    public void setMaxQueuedPackets(int value) {
        _maxQueuedPackets = value;
    }

    /** portTaken comes back true when the port is in use, false when bound. Port 0 lets the system pick. */
    public void bind(String ipAddress, int port, BooleanHolder portTaken) throws Exception {
        try {
            _socket = new DatagramSocket(new InetSocketAddress(ipAddress, port));
        } catch (BindException ex) {
            // Only a taken port is reported through the holder; an unusable address is an error.
            new DatagramSocket(new InetSocketAddress(ipAddress, 0)).close();
            portTaken.setValue(true);
            return;
        }
        _localIPAddress = ipAddress;
        portTaken.setValue(false);
        Thread reader = new Thread(this::read, "fm-udp-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public String getLocalIPAddress() {
        return _localIPAddress;
    }

    public int getLocalPort() {
        return _socket.getLocalPort();
    }

    public boolean getIsClosed() {
        return _closed;
    }

    public void close() {
        UdpReceiveArgs pending;
        synchronized (_lock) {
            _closed = true;
            pending = _pending;
            _pending = null;
        }
        if (_socket != null) {
            _socket.close();
        }
        if (pending != null) {
            raise(pending, null, new UdpReceiveFailureArgs(pending.getState(), new SocketException("Socket closed.")));
        }
    }

    public int send(byte[] buffer, String ipAddress, int port) throws Exception {
        _socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ipAddress), port));
        return buffer.length;
    }

    public void sendAsync(UdpSendArgs args) {
        try {
            send(args.getBuffer(), args.getIPAddress(), args.getPort());
        } catch (Exception ex) {
            if (args.getOnFailure() != null) {
                args.getOnFailure().invoke(new UdpSendFailureArgs(args.getState(), ex));
            }
            return;
        }
        if (args.getOnSuccess() != null) {
            args.getOnSuccess().invoke(new UdpSendSuccessArgs(args.getState()));
        }
    }

    /** True: a datagram was waiting and the holders are filled. False: pending, callbacks come later. */
    public boolean receiveAsync(UdpReceiveArgs args, Holder<UdpReceiveSuccessArgs> success, Holder<UdpReceiveFailureArgs> failure,
                                Holder<UdpReceiveCompleteArgs> complete) throws Exception {
        synchronized (_lock) {
            if (_closed) {
                throw new SocketException("Socket closed.");
            }
            Packet packet = _queue.poll();
            if (packet == null) {
                _pending = args;
                return false;
            }
            success.setValue(take(args, packet));
            complete.setValue(new UdpReceiveCompleteArgs(args.getState()));
            return true;
        }
    }

    // Called under _lock.
    private UdpReceiveSuccessArgs take(UdpReceiveArgs args, Packet packet) {
        UdpReceiveSuccessArgs e = new UdpReceiveSuccessArgs(args.getState(), packet.data(), packet.ip(), packet.port(), _discardedPacketCount);
        _discardedPacketCount = 0;
        return e;
    }

    private void read() {
        byte[] buffer = new byte[65536];
        while (!_closed) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                _socket.receive(datagram);
            } catch (IOException ex) {
                continue;
            }
            Packet packet = new Packet(Arrays.copyOf(buffer, datagram.getLength()), datagram.getAddress().getHostAddress(), datagram.getPort());
            UdpReceiveArgs pending;
            UdpReceiveSuccessArgs e = null;
            synchronized (_lock) {
                pending = _pending;
                _pending = null;
                if (pending != null) {
                    e = take(pending, packet);
                } else if (_maxQueuedPackets < 0 || _queue.size() < _maxQueuedPackets) {
                    _queue.add(packet);
                } else {
                    _discardedPacketCount++;
                }
            }
            if (pending != null) {
                raise(pending, e, null);
            }
        }
    }

    private static void raise(UdpReceiveArgs args, UdpReceiveSuccessArgs success, UdpReceiveFailureArgs failure) {
        _callbacks.execute(() -> {
            if (success != null && args.getOnSuccess() != null) {
                args.getOnSuccess().invoke(success);
            }
            if (failure != null && args.getOnFailure() != null) {
                args.getOnFailure().invoke(failure);
            }
            if (args.getOnComplete() != null) {
                args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState()));
            }
        });
    }
}
