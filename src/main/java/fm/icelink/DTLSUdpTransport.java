/*
 * Bridges BouncyCastle's datagram interface to the stream's own connection. Outgoing records are
 * copied and passed to the send action. Incoming packets are queued by deliverReceivedPacket on
 * the receiving thread and taken by receive on the handshake thread. close only makes further
 * sends and receives throw.
 */
package fm.icelink;

import fm.SingleAction;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.DatagramTransport;

/**
 * Carries DTLS records over the stream's own connection: records go out through the send action
 * and come in through deliverReceivedPacket, where the handshake thread waits for them.
 */
class DTLSUdpTransport implements DatagramTransport
{
    // IPv4 and UDP headers come off the MTU for what is sent.
    private static final int HEADER_SIZE = 28;

    /**
     * An mtu of 1500 gives a receive limit of 1500 and a send limit of 1472.
     */
    private int _mtu;
    private SingleAction<byte[]> _send;
    /**
     * Unbounded, and deliverReceivedPacket keeps filling it even after close.
     */
    private LinkedBlockingQueue<byte[]> _received = new LinkedBlockingQueue<byte[]>();
    /**
     * volatile, so a close made on one thread is seen by the handshake thread.
     */
    private volatile boolean _isClosed = false;

    public DTLSUdpTransport(int mtu, SingleAction<byte[]> send)
    {
        _mtu = mtu;
        _send = send;
    }

    public void deliverReceivedPacket(byte[] packet)
    {
        _received.add(packet);
    }

    public int getReceiveLimit()
    {
        return _mtu;
    }

    public int getSendLimit()
    {
        return _mtu - HEADER_SIZE;
    }

    /**
     * Waits up to waitMillis for a record; -1 when none came.
     */
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException
    {
        if (_isClosed)
        {
            throw new IOException("DTLS transport is closed.");
        }

        byte[] packet;
        try
        {
            // Blocks for up to waitMillis; an interrupt is turned into InterruptedIOException.
            packet = _received.poll(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex)
        {
            throw new InterruptedIOException();
        }

        if (packet == null)
        {
            return -1;
        }

        // A packet longer than len is cut to len bytes, and the rest of it is lost.
        int length = Math.min(len, packet.length);
        System.arraycopy(packet, 0, buf, off, length);
        return length;
    }

    public void send(byte[] buf, int off, int len) throws IOException
    {
        if (_isClosed)
        {
            throw new IOException("DTLS transport is closed.");
        }

        // The copy gives the send action exactly len bytes, independent of buf, which the caller
        // may reuse.
        byte[] packet = new byte[len];
        System.arraycopy(buf, off, packet, 0, len);
        _send.invoke(packet);
    }

    public void close()
    {
        // A receive already waiting in poll is not woken. It returns on its timeout or on the next
        // packet, and only the call after that throws.
        _isClosed = true;
    }
}
