/*
 * Makes certificates in the test with chosen common names and validity periods and checks which
 * exception validate throws for each, showing the checks run in order: expiry, then common name,
 * then the chain. refusal signs BUNDLE with the given certificates and expects validate to throw.
 */
package com.amazon.amazonbundlestoreandroid.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.amazonbundlestoreandroid.Certificates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;

/** Each refusal is checked before the next; nothing made here leads to the embedded store. */
@RunWith(RobolectricTestRunner.class)
public class SecureContentValidatorTest {
    private static final byte[] BUNDLE = "var app = 1;".getBytes(StandardCharsets.UTF_8);

    private Exception refusal(Certificates certificates) throws Exception {
        String signature = certificates.sign(BUNDLE);
        return assertThrows(Exception.class, () -> new SecureContentValidator().validate(certificates.pem(), signature, BUNDLE));
    }

    @Test
    public void expiredCertificateIsRefusedFirst() throws Exception {
        // Valid from two Certificates.DAY ago until one ago, so already expired; its common name
        // would also be refused, which shows expiry is checked first.
        Exception refusal = refusal(new Certificates("made-here.example", -2 * Certificates.DAY, -Certificates.DAY));
        assertTrue(refusal instanceof CertificateExpiredException);
    }

    @Test
    public void wrongCommonNameIsRefusedBeforeTheChain() throws Exception {
        Exception refusal = refusal(new Certificates("made-here.example"));
        assertTrue(refusal instanceof CertPathValidatorException);
        assertEquals("Unrecognized common name", refusal.getMessage());
    }

    @Test
    public void chainNotLeadingToEmbeddedStoreIsRefused() throws Exception {
        Exception refusal = refusal(new Certificates("made-here-bundlestore.a2z.com"));
        assertTrue(refusal instanceof CertPathValidatorException);
        // A different message shows the common name passed and the refusal came from the chain.
        assertTrue(!"Unrecognized common name".equals(refusal.getMessage()));
    }
}
