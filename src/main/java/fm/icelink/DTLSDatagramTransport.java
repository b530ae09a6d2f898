package fm.icelink;

import org.bouncycastle.tls.DatagramTransport;

/**
 * The datagram transport a DTLS handshake runs over.
 */
interface DTLSDatagramTransport extends DatagramTransport
{
}
