/*
 * Calls VerifierAndSaver.doInBackground directly on the test thread with every signature check
 * accepted, and checks what it writes under JSCode for a plain bundle, a zip diff, and a zip with
 * an entry pointing outside the diff folder. A null result means success; a failure comes back as
 * a pair whose second value is the failure type.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import android.util.Pair;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;
import com.amazon.amazonbundlestoreandroid.security.SecureContentValidator;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Saving starts behind the signature check: the validator's answer is replaced here. */
@RunWith(RobolectricTestRunner.class)
public class VerifierAndSaverTest {
    private File jsCode;

    @Before
    public void setUp() {
        // init runs first so the construction flag starts from fresh preferences.
        jsCode = new File(TestSupport.init("1.0.0").getFilesDir(), "JSCode");
    }

    private Pair<String, String> save(byte[] bundle) throws Exception {
        GetMetadataResponse metadata = new GetMetadataResponse();
        metadata.bundleId = "b1";
        // A fixed signature string; validate is mocked, so its content is never checked.
        metadata.signature = "c2lnbmF0dXJl";
        try (MockedConstruction<SecureContentValidator> validator = mockConstruction(SecureContentValidator.class,
                (mock, context) -> when(mock.validate(any(byte[].class), anyString(), any(byte[].class))).thenReturn(true))) {
            // The root is the parent of JSCode, the certificate is empty and the message callback
            // ignores what it receives.
            return new VerifierAndSaver(metadata, bundle, new byte[0], jsCode.getParent(), (message, type) -> { })
                    .doInBackground();
        }
    }

    /**
     * Takes names and contents in turn, e.g. zip("a.js", "x", "b.js", "y") gives two entries; an
     * odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read after the try has closed the stream, which writes the end of the archive.
        return bytes.toByteArray();
    }

    @Test
    public void fullBundleIsWrittenAndMarkedComplete() throws Exception {
        byte[] bundle = "var app = 2;".getBytes(StandardCharsets.UTF_8);
        assertNull(save(bundle));
        assertArrayEquals(bundle, Files.readAllBytes(new File(jsCode, "b1/index.android.bundle").toPath()));
        assertTrue(SessionSharedPrefs.getInstance().isBundleConstructionComplete());
    }

    @Test
    public void zipDiffIsUnpackedAndArchiveRemoved() throws Exception {
        assertNull(save(zip("transform.json", "{}", "content/app.js", "new")));
        File diff = new File(jsCode, "diff_b1");
        assertEquals("new", new String(Files.readAllBytes(new File(diff, "content/app.js").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(diff, "transform.json").exists());
        // The downloaded archive, saved under the bundle id, is deleted after unpacking.
        assertFalse(new File(diff, "b1").exists());
        assertFalse(SessionSharedPrefs.getInstance().isBundleConstructionComplete());
    }

    @Test
    public void zipEntryEscapingTheDiffFolderFailsTheUpdate() throws Exception {
        Pair<String, String> error = save(zip("content/app.js", "new", "../escaped.js", "bad"));
        assertEquals("diffUnzip", error.second);
        // The escaping entry follows a valid one, yet neither the escaped file nor the partly
        // unpacked diff folder may remain.
        assertFalse(new File(jsCode, "escaped.js").exists());
        assertFalse(new File(jsCode, "diff_b1").exists());
    }
}
