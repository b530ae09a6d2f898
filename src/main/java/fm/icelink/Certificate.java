/*
 * Generates an EC key pair and a self-signed certificate for it, and turns the pair into
 * BouncyCastle TLS signing credentials. generateCertificate is called first. DTLSServer then asks
 * getSigner for its ECDSA credentials during the handshake. Both DTLS ends take CIPHER_SUITES from
 * here, and toX509 exposes the DER encoding.
 */
package fm.icelink;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * A self-signed ECDSA P-256 certificate and its private key, presented by both sides of the DTLS
 * handshake. The cipher suites the DTLS client and server use are the ones this key can sign for.
 */
class Certificate
{
    /**
     * All three suites authenticate with ECDSA, the only kind of signature the P-256 key can
     * produce; a suite needing any other kind could not be served with this key.
     */
    static final int[] CIPHER_SUITES = new int[] {
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 };

    private org.bouncycastle.asn1.x509.Certificate _certificate;
    /**
     * Kept as a BouncyCastle lightweight key parameter, the form BcDefaultTlsCredentialedSigner
     * takes, rather than as a JCA PrivateKey.
     */
    private AsymmetricKeyParameter _privateKey;

    /**
     * Makes a new key pair and a certificate for it, valid from one day back to 30 days ahead.
     */
    public static Certificate generateCertificate() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();

        // The same name serves as both issuer and subject, and the certificate is signed with its
        // own key, which makes it self-signed.
        X500Name name = new X500Name("CN=icelink");
        // The current time in milliseconds doubles as the serial number, so two certificates made
        // in the same millisecond share one.
        long now = System.currentTimeMillis();
        // day is a long, so 30 * day = 2,592,000,000 ms is computed in long arithmetic; as an int
        // it would exceed 2,147,483,647 and wrap.
        long day = 24L * 60 * 60 * 1000;

        Certificate certificate = new Certificate();
        certificate._certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - day), new Date(now + 30 * day), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).toASN1Structure();
        // Converts the JCA key through its PKCS#8 encoding.
        certificate._privateKey = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
        return certificate;
    }

    public X509Certificate toX509() throws Exception
    {
        return new X509Certificate(_certificate.getEncoded());
    }

    /**
     * The certificate and key as handshake credentials, signing with the first ECDSA algorithm the
     * peer lists (SHA-256 when it lists none).
     */
    TlsCredentialedSigner getSigner(TlsContext context, Vector signatureAlgorithms)
    {
        SignatureAndHashAlgorithm algorithm = SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa);

        // A null list keeps the SHA-256 default, and so does a list without any ECDSA entry. For
        // example, the list rsa/sha256, ecdsa/sha384, ecdsa/sha256 yields ecdsa/sha384.
        if (signatureAlgorithms != null)
        {
            for (Object value : signatureAlgorithms)
            {
                if (((SignatureAndHashAlgorithm)value).getSignature() == SignatureAlgorithm.ecdsa)
                {
                    algorithm = (SignatureAndHashAlgorithm)value;
                    break;
                }
            }
        }

        // The cast holds because DTLSClient and DTLSServer both build their context on a
        // BcTlsCrypto; any other crypto would throw ClassCastException here.
        BcTlsCrypto crypto = (BcTlsCrypto)context.getCrypto();
        // The chain holds just the one self-signed certificate.
        org.bouncycastle.tls.Certificate chain = new org.bouncycastle.tls.Certificate(new TlsCertificate[] { new BcTlsCertificate(crypto, _certificate) });
        return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, _privateKey, chain, algorithm);
    }
}
