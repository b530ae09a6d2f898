/*
 * Runs the client side of a DTLS 1.2 handshake with BouncyCastle. The caller sets the SRTP
 * profiles before the handshake starts. getClientExtensions offers those profiles,
 * processServerExtensions records the one the server chose, and notifyHandshakeComplete captures
 * the context that getContext returns afterwards. init passes the client context on to
 * TLSClientAuthentication as well.
 */
package fm.icelink;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsClientContext;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * The DTLS 1.2 client: presents the certificate, offers the SRTP protection profiles in use_srtp
 * and keeps the one the server selects.
 */
class DTLSClient extends DefaultTlsClient
{
    private TLSClientAuthentication _authentication;
    /**
     * Empty until it is set; use_srtp is still sent in that case, but it lists no profiles.
     */
    private int[] _supportedSrtpProtectionProfiles = new int[0];
    /**
     * 0 means nothing has been selected. It stays 0 when the server sends no use_srtp or an empty
     * list.
     */
    private int _selectedSrtpProtectionProfile = 0;
    /**
     * Null until the handshake completes.
     */
    private TLSContext _context;

    public DTLSClient(Certificate certificate)
    {
        super(new BcTlsCrypto(new SecureRandom()));
        _authentication = new TLSClientAuthentication(certificate);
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
        // Built only after the base class has finished, so getContext returns null for the whole
        // handshake.
        _context = new TLSContext(context);
    }

    public void init(TlsClientContext context)
    {
        super.init(context);
        _authentication.setContext(context);
    }

    public TLSClientAuthentication getAuthentication()
    {
        return _authentication;
    }

    protected ProtocolVersion[] getSupportedVersions()
    {
        return ProtocolVersion.DTLSv12.only();
    }

    protected int[] getSupportedCipherSuites()
    {
        return Certificate.CIPHER_SUITES;
    }

    public Hashtable getClientExtensions() throws IOException
    {
        Hashtable extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
        // The MKI is empty.
        TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(_supportedSrtpProtectionProfiles, TlsUtils.EMPTY_BYTES));
        return extensions;
    }

    public void processServerExtensions(Hashtable serverExtensions) throws IOException
    {
        super.processServerExtensions(serverExtensions);
        UseSRTPData srtpData = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
        if (srtpData != null && srtpData.getProtectionProfiles().length > 0)
        {
            // The server answers with a single profile, so the first entry is taken.
            _selectedSrtpProtectionProfile = srtpData.getProtectionProfiles()[0];
        }
    }
}
