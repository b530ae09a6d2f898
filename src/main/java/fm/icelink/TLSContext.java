/*
 * Exports keying material from a finished DTLS handshake. The constructor copies the security
 * parameters, adopts the master secret into a new secret object and computes the exporter seed
 * with no context value; exportKeyingMaterial then runs the PRF over these, so it keeps working
 * after the handshake's own copy is cleared.
 */
package fm.icelink;

import org.bouncycastle.tls.SecurityParameters;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsSecret;

/**
 * The keys of a finished DTLS handshake, for exporting keying material from it (RFC 5705, no
 * context value). BouncyCastle exports only while notifyHandshakeComplete runs and clears the
 * master secret afterwards, so the DTLS peers make this there, keeping a copy of the secret for
 * the same PRF BouncyCastle's exporter uses.
 */
class TLSContext
{
    private SecurityParameters _parameters;
    private TlsSecret _masterSecret;
    private byte[] _seed;

    public TLSContext(TlsContext context)
    {
        _parameters = context.getSecurityParametersConnection();
        _masterSecret = context.getCrypto().adoptSecret(_parameters.getMasterSecret());
        // Null means no context value, which changes the seed compared with an empty one.
        _seed = TlsUtils.calculateExporterSeed(_parameters, null);
    }

    public byte[] exportKeyingMaterial(String label, int length)
    {
        // Each call derives length bytes afresh; the same label and length give the same bytes.
        return TlsUtils.PRF(_parameters, _masterSecret, label, _seed, length).extract();
    }
}
