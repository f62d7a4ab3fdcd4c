/*
 * Tests BundleConstructor, whose transform.json lists deletions, moves or copies of old files, and
 * copies of new files from the content folder. setUp writes the files and records b1 as current
 * and loaded, with b0 as previous stable. build runs the constructor synchronously and returns the
 * error type passed to its callback. The tests then check the files of b2 and the prefs the
 * constructor updated, including which bundle becomes previous stable.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Builds b2 from the bundle b1 on disk and the diff in diff_b2, as after a saved zip diff. */
@RunWith(RobolectricTestRunner.class)
public class BundleConstructorTest {
    private File jsCode;
    private SessionSharedPrefs prefs;
    private GetMetadataResponse metadata;

    @Before
    public void setUp() throws Exception {
        jsCode = new File(TestSupport.init("1.0.0").getFilesDir(), "JSCode");
        prefs = SessionSharedPrefs.getInstance();
        write("b1/a.js", "a");
        write("b1/b.js", "b");
        write("b1/keep.js", "keep");
        write("b1/dir/c.js", "c");
        write("b0/old.js", "old");
        write("diff_b2/content/new.js", "new");
        metadata = new GetMetadataResponse();
        metadata.bundleId = "b2";
        metadata.bundleVersion = 2;
        metadata.buildVersion = "build-2";
        metadata.isPreviousBundleStable = true;
        // The URL given here has a port; the stored certificate URL is checked without one further
        // down.
        metadata.cert = "http://127.0.0.1:1/cert/testApp/testEnv";
        onDisk("b1", 1);
    }

    /**
     * Records bundleId as current and loaded, with the given version code and build-<code>. It
     * clears the completion flag and sets b0 as previous stable, so each build starts from a known
     * state.
     */
    private void onDisk(String bundleId, int versionCode) {
        prefs.setCurrentBundleId(bundleId);
        prefs.setLoadBundleId(bundleId);
        prefs.setCurrentBuildVersion("build-" + versionCode);
        prefs.setBundleVersionCode(versionCode);
        prefs.setBundleConstructionComplete(false);
        prefs.setPreviousStableBundleId("b0");
    }

    private void write(String path, String content) throws Exception {
        File file = new File(jsCode, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(jsCode, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Returns the failure type, null on success. */
    private String build(String transformJson) throws Exception {
        // null skips writing transform.json to test that case; otherwise any earlier file is
        // overwritten.
        if (transformJson != null) {
            write("diff_b2/transform.json", transformJson);
        }
        // A one-element array lets the lambda hand the error type out; it stays null unless the
        // callback is called.
        String[] type = new String[1];
        // The parent of JSCode is the base dir. doInBackground is called directly so the whole
        // construction finishes before build returns.
        new BundleConstructor(metadata, jsCode.getParent(), (message, errorType) -> type[0] = errorType).doInBackground();
        return type[0];
    }

    @Test
    public void diffBuildsNewBundleFromOldOneAndRecordsIt() throws Exception {
        // Trace: b.js is deleted and a.js is only moved to moved/a.js. keep.js lists itself and
        // copy/keep.js, so it is kept and copied. dir/c.js is not named, so it is carried over,
        // and new.js comes from content plus a copy at dup/new.js.
        assertNull(build("{\"delete\":[\"b.js\"],"
                + "\"moveOld\":{\"a.js\":[\"moved/a.js\"],\"keep.js\":[\"keep.js\",\"copy/keep.js\"]},"
                + "\"duplicateNew\":{\"new.js\":[\"dup/new.js\"]}}"));
        assertFalse(new File(jsCode, "b2/b.js").exists());
        assertFalse(new File(jsCode, "b2/a.js").exists());
        assertEquals("a", read("b2/moved/a.js"));
        assertEquals("keep", read("b2/keep.js"));
        assertEquals("keep", read("b2/copy/keep.js"));
        assertEquals("c", read("b2/dir/c.js"));
        assertEquals("new", read("b2/new.js"));
        assertEquals("new", read("b2/dup/new.js"));

        // On success the diff folder and old previous-stable b0 are removed. b1 is kept and
        // becomes previous stable with version 1 and build-1, and b2 becomes the bundle to load,
        // marked complete.
        assertFalse(new File(jsCode, "diff_b2").exists());
        assertFalse(new File(jsCode, "b0").exists());
        assertTrue(new File(jsCode, "b1/a.js").exists());
        assertEquals("b1", prefs.getPreviousStableBundleId());
        assertEquals(1, prefs.getPreviousStableBundleVersionCode());
        assertEquals("build-1", prefs.getPreviousStableBuildVersion());
        assertEquals("b2", prefs.getLoadBundleId());
        assertEquals("build-2", prefs.getLoadBuildVersion());
        assertEquals(2, prefs.getBundleVersionCode());
        assertEquals("http://127.0.0.1/cert/testApp/testEnv", prefs.getCertificateUrl());
        assertTrue(prefs.isBundleConstructionComplete());
    }

    @Test
    public void deleteAllTokenSkipsTheOldBundle() throws Exception {
        // A delete list holding only "*" drops every old file, so b2 holds just new.js.
        assertNull(build("{\"delete\":[\"*\"],\"moveOld\":{},\"duplicateNew\":{}}"));
        assertEquals(1, new File(jsCode, "b2").list().length);
        assertEquals("new", read("b2/new.js"));
    }

    /**
     * Each block changes one input and checks that b0 stays previous stable. The inputs are:
     * release says previous not stable, loaded bundle is DefaultBundle, stored version code equals
     * the new 2, and current id is already b2.
     */
    @Test
    public void previousStableIsRecordedOnlyUnderAllFourConditions() throws Exception {
        String transform = "{\"delete\":[\"*\"],\"moveOld\":{},\"duplicateNew\":{}}";
        metadata.isPreviousBundleStable = false;
        assertNull(build(transform));
        assertEquals("b0", prefs.getPreviousStableBundleId());
        metadata.isPreviousBundleStable = true;

        onDisk("b1", 1);
        prefs.setLoadBundleId("DefaultBundle");
        // The content file is rewritten before each further build because a successful build
        // removes diff_b2.
        write("diff_b2/content/new.js", "new");
        assertNull(build(transform));
        assertEquals("b0", prefs.getPreviousStableBundleId());

        onDisk("b1", 2);
        write("diff_b2/content/new.js", "new");
        assertNull(build(transform));
        assertEquals("b0", prefs.getPreviousStableBundleId());

        onDisk("b2", 1);
        write("diff_b2/content/new.js", "new");
        assertNull(build(transform));
        assertEquals("b0", prefs.getPreviousStableBundleId());
    }

    @Test
    public void pathLeavingTheBundleAbortsAndRemovesHalfBuiltBundle() throws Exception {
        // b2/../escaped.js would land directly in JSCode, so the build fails as
        // bundleConstruction. Nothing is written there, the half-built b2 is deleted, and b1 stays
        // loaded and incomplete.
        assertEquals("bundleConstruction", build("{\"delete\":[],\"moveOld\":{\"a.js\":[\"../escaped.js\"]},\"duplicateNew\":{}}"));
        assertFalse(new File(jsCode, "b2").exists());
        assertFalse(new File(jsCode, "escaped.js").exists());
        assertFalse(prefs.isBundleConstructionComplete());
        assertEquals("b1", prefs.getLoadBundleId());
    }

    @Test
    public void missingTransformJsonFails() throws Exception {
        // Without transform.json the build fails the same way and leaves no b2.
        assertEquals("bundleConstruction", build(null));
        assertFalse(new File(jsCode, "b2").exists());
        assertEquals("b1", prefs.getLoadBundleId());
    }
}
