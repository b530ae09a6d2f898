/*
 * Runs the server side of a DTLS 1.2 handshake with BouncyCastle. It signs with the shared
 * Certificate, asks the client for an ECDSA certificate and raises the certificate it receives to
 * the handlers added through addClientCertificateReceived. processClientExtensions picks the SRTP
 * profile while the ClientHello is being processed, and getServerExtensions then echoes that
 * profile in the reply. getContext is set once the handshake completes.
 */
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.Arrays;

/**
 * The DTLS 1.2 server: presents the certificate, requests the client's and raises it for checking,
 * and selects the first of its SRTP protection profiles that the client offered.
 */
class DTLSServer extends DefaultTlsServer
{
    private Certificate _certificate;
    private int[] _supportedSrtpProtectionProfiles = new int[0];
    private int _selectedSrtpProtectionProfile = 0;
    private TLSContext _context;
    /**
     * Combined with each handler passed to addClientCertificateReceived, so every added handler
     * receives the certificate.
     */
    private SingleAction<TLSClientCertificateReceivedArgs> _onClientCertificateReceived;

    public DTLSServer(Certificate certificate)
    {
        super(new BcTlsCrypto(new SecureRandom()));
        _certificate = certificate;
    }

    public void addClientCertificateReceived(SingleAction<TLSClientCertificateReceivedArgs> value)
    {
        _onClientCertificateReceived = (SingleAction<TLSClientCertificateReceivedArgs>) Delegate.combine(_onClientCertificateReceived, value);
    }

    public void setSupportedSrtpProtectionProfiles(int[] value)
    {
        _supportedSrtpProtectionProfiles = value;
    }

    public int getSelectedSrtpProtectionProfile()
    {
        return _selectedSrtpProtectionProfile;
    }

    public TLSContext getContext()
    {
        return _context;
    }

    public void notifyHandshakeComplete() throws IOException
    {
        super.notifyHandshakeComplete();
        _context = new TLSContext(context);
    }

    protected ProtocolVersion[] getSupportedVersions()
    {
        return ProtocolVersion.DTLSv12.only();
    }

    protected int[] getSupportedCipherSuites()
    {
        return Certificate.CIPHER_SUITES;
    }

    protected TlsCredentialedSigner getECDSASignerCredentials()
    {
        // The signing algorithm is chosen from those the client listed in this handshake, through
        // Certificate.getSigner.
        return _certificate.getSigner(context, context.getSecurityParametersHandshake().getClientSigAlgs());
    }

    public CertificateRequest getCertificateRequest()
    {
        // Asks only for ECDSA-signing client certificates, using the default signature algorithms
        // and giving no list of acceptable authorities.
        return new CertificateRequest(new short[] { ClientCertificateType.ecdsa_sign }, TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null);
    }

    public void notifyClientCertificate(org.bouncycastle.tls.Certificate clientCertificate) throws IOException
    {
        // The received chain is wrapped as a TLSCertificate and raised to the combined handlers.
        TLSCertificate.raise(_onClientCertificateReceived, new TLSClientCertificateReceivedArgs(new TLSCertificate(clientCertificate)));
    }

    public void processClientExtensions(Hashtable clientExtensions) throws IOException
    {
        super.processClientExtensions(clientExtensions);
        UseSRTPData srtpData = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);

        if (srtpData != null)
        {
            // The server's own order decides the choice. With server profiles A, B and a client
            // offer of B, A, profile A is chosen. If there is no common profile, the selection
            // stays at 0.
            for (int profile : _supportedSrtpProtectionProfiles)
            {
                if (Arrays.contains(srtpData.getProtectionProfiles(), profile))
                {
                    _selectedSrtpProtectionProfile = profile;
                    break;
                }
            }
        }
    }

    public Hashtable getServerExtensions() throws IOException
    {
        Hashtable extensions = super.getServerExtensions();
        // When nothing was selected, use_srtp is left out of the reply.
        if (_selectedSrtpProtectionProfile != 0)
        {
            TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(new int[] { _selectedSrtpProtectionProfile }, TlsUtils.EMPTY_BYTES));
        }
        return extensions;
    }
}
