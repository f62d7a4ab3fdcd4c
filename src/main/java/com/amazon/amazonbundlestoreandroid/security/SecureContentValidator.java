package com.amazon.amazonbundlestoreandroid.security;

import android.net.http.SslCertificate;
import android.util.Base64;

import com.amazon.amazonbundlestoreandroid.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

/**
 * Class responsible for validating signatures for incoming bundle content
 */
public class SecureContentValidator {
    public static final String DEFAULT_CERT_PATH_VALIDATOR_ALGORITHM = "PKIX";
    public static final String DEFAULT_CERTIFICATE_TYPE = "X.509";
    public static final String BOUNCY_CASTLE_KEY_STORE_TYPE = "BKS";
    /**
     * BKS loading requires a password argument even though the value is irrelevant to which
     * certificates are trusted here.
     */
    public static final char[] BOUNCY_CASTLE_PASSWORD = "dontcare".toCharArray();
    /**
     * Matched as a suffix of the leaf certificate's common name, so the leading hyphen is part of
     * the required ending.
     */
    public static final String ABS_APP_CERT_COMMON_NAME = "-bundlestore.a2z.com";

    public final CertificateFactory mCertificateFactory;
    public final CertPathValidator mCertPathValidator;
    public final CertPathParameters mTrustedCertPathParameters;
    public final Throwable mInitError;

    /**
     * Creates a {@code SecureContentValidator} and initializes it with a trusted {@link KeyStore}.
     */
    public SecureContentValidator() {
        // Construction never throws; any failure is recorded here and reported by validate, so all
        // three components stay null together if setup fails.
        Throwable initError = null;
        CertPathParameters tempTrustedCertPathParameters = null;
        CertPathValidator tempCertPathValidator = null;
        CertificateFactory tempCertificateFactory = null;

        try {
            tempCertificateFactory = CertificateFactory.getInstance(DEFAULT_CERTIFICATE_TYPE);
            tempCertPathValidator = CertPathValidator.getInstance(DEFAULT_CERT_PATH_VALIDATOR_ALGORITHM);

            PKIXParameters pkixParams = new PKIXParameters(getKeyStore());
            // Revocation checking is off, so a chain is accepted on signature, dates and trust
            // anchor alone.
            pkixParams.setRevocationEnabled(false);
            tempTrustedCertPathParameters = pkixParams;
        } catch (Exception e) {
            // Only the cause is kept, which is null when the exception has none; validate then
            // proceeds with null components.
            initError = e.getCause();
        }

        mTrustedCertPathParameters = tempTrustedCertPathParameters;
        mCertPathValidator = tempCertPathValidator;
        mCertificateFactory = tempCertificateFactory;
        mInitError = initError;
    }

    /**
     *
     * @param certificateChainIn An {@link InputStream} that contains a certificate chain
     * @param signature byte[] containing the signature of the package
     * @param packageIn An {@link InputStream} containing the package to be verified
     *
     * @return {@code true} if the certificate chain passes all validation steps
     *         (chain, date, etc), if the correct common name is found, the signature is
     *         valid, and the package is correct, otherwise an exception is thrown
     */
    public synchronized boolean validate(InputStream certificateChainIn,
                                         byte[] signature,
                                         InputStream packageIn)
            throws IOException, GeneralSecurityException {
        // A construction failure surfaces on every validate call rather than at construction time.
        if (mInitError != null) {
            throw new GeneralSecurityException("Initialization failed", mInitError);
        }

        CertPath certPath = parseCertificateChain(certificateChainIn);
        // The first certificate in the path is treated as the signing leaf; the remaining entries
        // lead toward a trusted root.
        X509Certificate cert = (X509Certificate) certPath.getCertificates().get(0);

        // Order matters only for which exception is reported first; every check must pass before
        // true is returned.
        checkCertificateExpiration(cert);
        checkCommonName(cert);
        checkCertificateChainTrust(certPath);
        // The signature is checked last so the package stream is read only after the certificate
        // has been accepted.
        checkSignature(cert, signature, packageIn);

        // Never returns false; every rejection is signalled by an exception.
        return true;
    }

    /**
     *
     * @param certificateChainIn byte[] containing a certificate chain
     * @param signature Base64-encoded signature of the package
     * @param packageIn byte[] containing the package to be verified
     *
     * @return {@code true} if the certificate chain passes all validation steps
     *         (chain, date, etc), if the correct common name is found, the signature is
     *         valid, and the package is correct, otherwise an exception is thrown
     */
    public synchronized boolean validate(byte[] certificateChainIn,
                                         String signature,
                                         byte[] packageIn) throws IOException, GeneralSecurityException {
        InputStream certificateChainInputStream = new ByteArrayInputStream(certificateChainIn);
        InputStream packageInputStream = new ByteArrayInputStream(packageIn);
        // Base64.DEFAULT accepts line breaks in the encoded signature.
        byte[] decodedSignature = Base64.decode(signature, Base64.DEFAULT);
        return validate(certificateChainInputStream, decodedSignature, packageInputStream);
    }

    private CertPath parseCertificateChain(InputStream certificateChainIn) throws CertificateException {
        // Buffering allows the factory to read several concatenated certificates from one stream.
        certificateChainIn = new BufferedInputStream(certificateChainIn);
        Collection<? extends Certificate> certificates = mCertificateFactory.generateCertificates(certificateChainIn);

        // An empty chain is rejected here, since otherwise get(0) in validate would fail with an
        // index error instead of a certificate error.
        if (certificates != null && certificates.size() == 0) {
            throw new CertificateException("Cert Chain error");
        }

        return mCertificateFactory.generateCertPath(new ArrayList<>(certificates));
    }

    public String parseCommonName(X509Certificate cert) {
        SslCertificate sslCert = new SslCertificate(cert);
        SslCertificate.DName dName = sslCert.getIssuedTo();
        return dName.getCName();
    }

    /**
     * Verify that the certificate's common name is a ABS certification
     *
     * @throws CertPathValidatorException if the signing certificate was not issued to ABS
     *                                    or if the common name cannot be found
     */
    private void checkCommonName(X509Certificate cert) throws CertPathValidatorException {
        // A missing common name yields null and is rejected just like a wrong suffix.
        String cn = parseCommonName(cert);

        // bundlestore certification suffix is "-bundlestore.a2z.com"
        if (cn != null && cn.endsWith(ABS_APP_CERT_COMMON_NAME)) {
            return;
        }

        throw new CertPathValidatorException("Unrecognized common name");
    }

    /**
     * Checks if the {@link X509Certificate} has expired
     *
     * @param cert the certificate to verify
     *
     * @throws CertificateExpiredException if certificate is expired or not
     *         yet valid
     */
    private void checkCertificateExpiration(X509Certificate cert)
            throws CertificateExpiredException, CertificateNotYetValidException {
        /* Verify that the notBefore date is before the current date and the notAfter date is after the current date */
        cert.checkValidity();
    }

    /**
     * Checks whether a {@link CertPath} contains any false roots of trust
     *
     * @param certPath the certification path to trace back to a trusted root
     *
     * @throws InvalidAlgorithmParameterException if parameters are not of the correct type
     * @throws CertPathValidatorException if the signing certificate can not be traced
     *         back to a trusted root
     */
    private void checkCertificateChainTrust(CertPath certPath)
            throws InvalidAlgorithmParameterException, CertPathValidatorException {
        // Throws if the path does not chain to one of the embedded key store's certificates.
        mCertPathValidator.validate(certPath, mTrustedCertPathParameters);
    }

    /**
     * Checks for package integrity
     *
     * @param cert the signing certificate
     * @param signature the signature signed by {@code cert}
     * @param packageIn the package to check
     *
     * @throws NoSuchAlgorithmException when the signature algorithm is not supported
     * @throws InvalidKeyException when the public key of the signing certificate is invalid
     * @throws SignatureException when the signature is invalid
     * @throws IOException when failed to read {@code packageIn}
     */
    private void checkSignature(X509Certificate cert, byte[] signature, InputStream packageIn)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // The verification algorithm is taken from the certificate's own signature algorithm, so
        // the package must be signed with that same algorithm.
        Signature sig = Signature.getInstance(cert.getSigAlgName());
        sig.initVerify(cert);

        packageIn = new BufferedInputStream(packageIn);
        byte[] buffer = new byte[1024];
        // The loop ends once available() reports zero; the signature covers only the bytes read up
        // to that point.
        while (packageIn.available() != 0) {
            int bytesRead = packageIn.read(buffer);
            sig.update(buffer, 0, bytesRead);
        }

        if (!sig.verify(signature)) {
            throw new SignatureException("Signature verification failed");
        }
    }

    /**
     * Returns a {@link KeyStore} containing a collection of Certificate Authorities that we trust
     * and can be used to build a chain of trust. This certificate store is encoded using a
     * Bouncy Castle variant.
     *
     * @return a {@link KeyStore} set with trusted certs
     */
    public static KeyStore getKeyStore()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // GZIP-compressed, Base64-encoded BKS key store holding the trusted certificate
        // authorities.
        final String encodedStore = "H4sIAAAAAAAAAGNgYGBkYGAQcXwvufM2S2POU6/DIXPn16zQcvzqwcDAdp6RgdEAqKT05yzBBQwgwBqhZ2pgycDAImzQxMJv0MT0fQEzEyMTEyODAS8bp1abR9t3XkZGVlYGgwxDbgNONuZQFjZhptBgQ1UDZRCHS1gmuCSxKC0zNSdFISQ1OSMvPyc/PTO1WEfBMy9Zz9DIwACkjFtYE6HMOSexuFjBSME5tagkMy0zObEkMz9PwbG0JCO/KLOk0kBOnNfAxMDMyNLQ3NjS0CxKnNcYmUtHlzQxKiAHAyMrA3MTIy8DUJyDqYmRkWG70Yl/LwuXsbSu5RFMuX/O9/0JZol2+4Wrf9ssm//h8MJbV27kaQdP+K2yxK7lw7wX8W+eqrt81VhmX33vgdaHE+uD9eedYmWcLNefJmO53PdX1LZiFtW01+X1zyOPec1UFQl5rXb8c73kVYOC/vUb3LT+r32t+fb6/FUs7Yuv/OxcahJ/23lik9nNNJuNO3Y2/Z1jZSdwwvo9W2pa1WxJCdv/hYE2Bnrx+2zLizfFsuUcVg6bpd2qNklmOdPmJ/a86zkqm3aY2b6ac9l0857MU1/PzH3xN6VXvME4L84rduZJufYtc6UOXM0TNlWOuz873vb9te9lh17Z7a7glXFKz2a58eParfzuTy4LGFczMTIvbjxq0HjIQBYYtrJ8LGIsIvvjt188d1e+7Ut06Jo71wUO8a3seG7QOAkkr8zS2GXQ2N6AVc3CnCVZ9IvaJmAC5wG5SZiF1YCZkfE/WnJnBkUv61z7jrkXT0qFLlyT+flz5K3ZjO1S/uErF1Zyat3+rr9J7szxuKwbze0Lp7/3NLUrZ3OMSNrfF7GDK93+zea7imnyJ0N+FZ2x9XG40bi+fF5z1e5Fx7+aiPfdFHT48kdHy1e0fnlSrJ7qZQZuBSnZjJ/iO77s7X6rEXnXV6xbvPnEptTjulVLV+0Jbsu9G77k1A8FR+6MD19+l+wLi62q/PpTtvWx7tR9XwsnOJ/plZ/FwNWu+TJUKYJB+dVjIWfNaHeOuz2OWalsK54qrnLcMlVx6s7aiyarha+t3XPnka3l2b12pQULJSKZTypt6Z9zNU7r+tJtV7hyf2x3EHSbJV/Jl7Sff/qbB/ry4lMYfJdsyCqYqPehz+WlSNl9JcXSWZWTAIQwYPxjBAAA";
        InputStream encodedStoreIn = new ByteArrayInputStream(Base64.decode(encodedStore, Base64.DEFAULT));
        KeyStore keyStore = KeyStore.getInstance(BOUNCY_CASTLE_KEY_STORE_TYPE);
        GZIPInputStream gzipInputStream = new GZIPInputStream(encodedStoreIn);

        try {
            keyStore.load(gzipInputStream, BOUNCY_CASTLE_PASSWORD);
        } finally {
            // Closing the GZIP stream also closes the wrapped byte stream beneath it.
            StreamUtil.finallyClose(gzipInputStream);
        }

        return keyStore;
    }
}
