/*
 * Makes an RSA key pair and a self-signed X.509 certificate, with issuer and subject both
 * CN=commonName. It exposes the certificate as PEM bytes and signs content as Base64
 * SHA256withRSA, so tests can publish a release whose signature matches its certificate.
 */
package com.amazon.amazonbundlestoreandroid;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

/** Self-signed certificates made here; none of them leads to the validator's embedded store. */
public final class Certificates {
    /**
     * One day in milliseconds, the unit of the validity offsets.
     */
    public static final long DAY = 24L * 3600 * 1000;
    public final KeyPair keys;
    public final X509Certificate certificate;

    /**
     * Offsets are added to the current time, so a negative from-offset backdates validity. For
     * example, -2*DAY to -DAY gives a certificate that has already expired.
     */
    public Certificates(String commonName, long validFromOffset, long validToOffset) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now + validFromOffset), new Date(now + validToOffset), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    public Certificates(String commonName) throws Exception {
        // Valid from one day before to one day after construction.
        this(commonName, -DAY, DAY);
    }

    public byte[] pem() throws Exception {
        // The MIME encoder splits the DER bytes into 76-character lines joined by CRLF.
        return ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    public String sign(byte[] content) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(content);
        // Base64 here has no line breaks, unlike the certificate's PEM body.
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
