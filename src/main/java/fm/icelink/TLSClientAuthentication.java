/*
 * BouncyCastle callbacks for the DTLS client side of authentication. notifyServerCertificate
 * passes the server's chain to every listener added with addServerCertificateReceived, and a
 * throwing listener aborts the handshake; getClientCredentials answers a certificate request with
 * a signer from the local certificate. setContext must run before the server asks for a
 * certificate, since the signer is built from that context.
 */
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;

/**
 * The DTLS client's side of authentication: raises the server's certificate for checking and
 * answers the server's certificate request with the local certificate.
 */
class TLSClientAuthentication implements TlsAuthentication
{
    private Certificate _certificate;
    private TlsContext _context;
    private SingleAction<TLSServerCertificateReceivedArgs> _onServerCertificateReceived;

    public TLSClientAuthentication(Certificate certificate)
    {
        _certificate = certificate;
    }

    void setContext(TlsContext context)
    {
        _context = context;
    }

    public void addServerCertificateReceived(SingleAction<TLSServerCertificateReceivedArgs> value)
    {
        // Combines with any earlier listener, so every added listener is called.
        _onServerCertificateReceived = (SingleAction<TLSServerCertificateReceivedArgs>) Delegate.combine(_onServerCertificateReceived, value);
    }

    public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws java.io.IOException
    {
        // A listener exception becomes a fatal alert in TLSCertificate.raise, so rejecting the
        // certificate ends the handshake here.
        TLSCertificate.raise(_onServerCertificateReceived, new TLSServerCertificateReceivedArgs(new TLSCertificate(serverCertificate.getCertificate())));
    }

    public TlsCredentials getClientCredentials(CertificateRequest certificateRequest)
    {
        // Uses the signature algorithms listed in the server's request, together with the context
        // passed to setContext.
        return _certificate.getSigner(_context, certificateRequest.getSupportedSignatureAlgorithms());
    }
}
