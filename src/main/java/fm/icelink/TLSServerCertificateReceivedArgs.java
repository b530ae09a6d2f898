/*
 * Event arguments carrying the server's certificate chain received by the DTLS client.
 */
package fm.icelink;

/**
 * Raised by the DTLS client when the server's certificate arrives.
 */
class TLSServerCertificateReceivedArgs
{
    private TLSCertificate _serverCertificate;

    public TLSServerCertificateReceivedArgs(TLSCertificate serverCertificate)
    {
        _serverCertificate = serverCertificate;
    }

    public TLSCertificate getServerCertificate()
    {
        return _serverCertificate;
    }
}
