/*
 * Event arguments carrying the client's certificate chain received by the DTLS server.
 */
package fm.icelink;

/**
 * Raised by the DTLS server when the client's certificate arrives.
 */
class TLSClientCertificateReceivedArgs
{
    private TLSCertificate _clientCertificate;

    public TLSClientCertificateReceivedArgs(TLSCertificate clientCertificate)
    {
        _clientCertificate = clientCertificate;
    }

    public TLSCertificate getClientCertificate()
    {
        return _clientCertificate;
    }
}
