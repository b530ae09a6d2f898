/*
 * Wraps a BouncyCastle certificate chain received in a DTLS handshake and converts it to
 * X509Certificate objects. Its static raise runs a certificate-received listener and turns any
 * runtime failure into a BouncyCastle fatal alert, so a rejecting listener ends the handshake.
 */
package fm.icelink;

import fm.SingleAction;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.crypto.TlsCertificate;

/**
 * The certificate chain a peer sent in the DTLS handshake.
 */
class TLSCertificate
{
    private org.bouncycastle.tls.Certificate _certificate;

    public TLSCertificate(org.bouncycastle.tls.Certificate certificate)
    {
        _certificate = certificate;
    }

    /**
     * Keeps the order of the received chain; each entry is re-parsed from its encoded bytes.
     */
    public X509Certificate[] getCertificates() throws Exception
    {
        TlsCertificate[] list = _certificate.getCertificateList();
        X509Certificate[] certificates = new X509Certificate[list.length];

        for (int i = 0; i < list.length; i++)
        {
            certificates[i] = new X509Certificate(list[i].getEncoded());
        }
        return certificates;
    }

    /**
     * Raises a certificate-received event. A listener that throws aborts the handshake with a
     * fatal alert: the wrapped TLSFatalAlert's code, or bad_certificate.
     */
    static <T> void raise(SingleAction<T> action, T args) throws TlsFatalAlert
    {
        // No listener means the certificate is accepted without checks.
        if (action == null)
        {
            return;
        }

        try
        {
            action.invoke(args);
        } catch (RuntimeException ex)
        {
            short alert = AlertDescription.bad_certificate;
            // A listener picks the alert by throwing a runtime exception that wraps a
            // TLSFatalAlert; any other exception sends bad_certificate.
            if (ex.getCause() instanceof TLSFatalAlert)
            {
                alert = (short)((TLSFatalAlert)ex.getCause()).getAlertDescription();
            }
            // The original exception stays attached as the cause of the alert.
            throw new TlsFatalAlert(alert, ex);
        }
    }
}
