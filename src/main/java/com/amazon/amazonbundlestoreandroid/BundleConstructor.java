/*
 * Runs off the main thread to turn a downloaded diff into a complete bundle, then records it as
 * the bundle to load. doInBackground captures the current bundle id and build version, overwrites
 * them with the new metadata, and may remember the old bundle as the previous stable one. It then
 * transforms the diff, unless SessionSharedPrefs already marks construction complete, stores the
 * load metadata and prunes unused bundle directories. Success or failure goes to the
 * UpdateCompletionHandler from the background thread, with BUNDLE_CONSTRUCTION_FAILURE as the type
 * on any exception.
 */
package com.amazon.amazonbundlestoreandroid;

import android.os.AsyncTask;

import com.amazon.amazonbundlestoreandroid.BundleTransformer.BundleTransformer;
import com.amazon.amazonbundlestoreandroid.Constants.Constants.BundleConstants;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;
import com.amazon.amazonbundlestoreandroid.metrics.ABSMetricsConstants.FailureType;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.io.File;

public class BundleConstructor extends AsyncTask<Void, Void, Void> {

    public final GetMetadataResponse metadataResponse;
    public final String storageLocation;
    public final SessionSharedPrefs sessionSharedPrefs;
    public final UpdateCompletionHandler handler;

    public BundleConstructor(GetMetadataResponse metadataResponse, String storageLocation, UpdateCompletionHandler handler) {
        this.metadataResponse = metadataResponse;
        this.storageLocation = storageLocation;
        sessionSharedPrefs = SessionSharedPrefs.getInstance();
        this.handler = handler;
    }

    /**
     * Constructs bundle from the diff pathToDiffBundle file at the toBundleId path.
     */
    private void constructBundle(String fromBundleId, String toBundleId) throws Exception {
        // A from id equal to the default bundle id means no stored base exists, so null is passed
        // as the base directory. The diff is read from the target's diff directory, and the result
        // goes into the target's bundle directory.
        BundleTransformer.transform(
                fromBundleId.equalsIgnoreCase(BundleConstants.DEFAULT_BUNDLE_ID) ? null :
                        new File(FileUtils.getBundleDirectory(fromBundleId, storageLocation)),
                new File(FileUtils.getBundleDirectory(toBundleId, storageLocation)),
                new File(FileUtils.getBundleDiffDirectory(toBundleId, storageLocation)));
    }

    private void saveCurrentMetadataAndConstruct(GetMetadataResponse metadataResponse) throws Exception {
        // The old ids must be read before the setters below overwrite them, since they feed both
        // construction and the previous-stable check.
        String fromBundleId = sessionSharedPrefs.getCurrentBundleId();
        String fromBuildVersion = sessionSharedPrefs.getCurrentBuildVersion();
        String toBundleId = metadataResponse.getBundleId();

        sessionSharedPrefs.setCurrentBundleId(metadataResponse.getBundleId());
        sessionSharedPrefs.setCurrentBuildVersion(metadataResponse.getBuildVersion());
        sessionSharedPrefs.setCertificateUrl(Utilities.getBaseUrl(metadataResponse.getCert()));

        // This check runs while the stored version code is still the old one, because
        // setBundleVersionCode only runs later in saveLoadMetadataAndLoad.
        if (shouldSavePreviousStableBundleMetadata(metadataResponse, fromBundleId)) {
            sessionSharedPrefs.setPreviousStableBundleId(fromBundleId);
            sessionSharedPrefs.setPreviousStableBundleVersionCode(sessionSharedPrefs.getBundleVersionCode());
            sessionSharedPrefs.setPreviousStableBuildVersion(fromBuildVersion);
        }

        // A full, non-diff bundle saved by VerifierAndSaver has already set this flag, so no
        // transform is run for it.
        if (!sessionSharedPrefs.isBundleConstructionComplete()) {
            try {
                constructBundle(fromBundleId, toBundleId);
                // The diff directory is removed only after a successful transform. On failure it
                // stays in place, and the current ids already name the new bundle.
                FileUtils.deleteFileOrFolder(new File(FileUtils.getBundleDiffDirectory(toBundleId, storageLocation)));
            } catch (Exception e) {
                String errorMsg = "Error during bundle construction: " + e.getMessage();
                Utilities.printError(errorMsg, e);
                throw new Exception(errorMsg);
            }
        }
    }

    private void saveLoadMetadataAndLoad(GetMetadataResponse metadataResponse) {
        sessionSharedPrefs.setBundleConstructionComplete(true);
        sessionSharedPrefs.setBundleVersionCode(metadataResponse.getBundleVersion());
        sessionSharedPrefs.setBucket(metadataResponse.getBucket());
        sessionSharedPrefs.setLastUpdateTimeStamp(System.currentTimeMillis());
        sessionSharedPrefs.setLoadBundleId(metadataResponse.getBundleId());
        sessionSharedPrefs.setLoadBuildVersion(metadataResponse.getBuildVersion());
        sessionSharedPrefs.setCurrentBuildVersion(metadataResponse.getBuildVersion());

        FileUtils.deleteUnusedBundleDirectories(storageLocation);
    }

    /**
     * Only stable bundles are saved in previous bundle id. If currently
     * saved bundle and upcoming bundle are same, it is not saved as previous.
     */
    private boolean shouldSavePreviousStableBundleMetadata(GetMetadataResponse metadataResponse, String fromBundleId) {
        // Example: stored version code 3, incoming 5, previous bundle flagged stable, load id not
        // the default and a from id different from the new id gives true. An incoming version of
        // 3, or the same bundle id, gives false.
        return (metadataResponse.isPreviousBundleStable()) && !sessionSharedPrefs.getLoadBundleId()
                .equalsIgnoreCase(BundleConstants.DEFAULT_BUNDLE_ID) &&
                sessionSharedPrefs.getBundleVersionCode() < metadataResponse.getBundleVersion() &&
                !fromBundleId.equalsIgnoreCase(metadataResponse.getBundleId());
    }

    @Override
    public Void doInBackground(Void... params) {
        try {
            saveCurrentMetadataAndConstruct(metadataResponse);
            saveLoadMetadataAndLoad(metadataResponse);
            // Passing null for both arguments signals success to the handler.
            handler.handleCompletion(null, null);
        } catch(Exception e) {
            Utilities.printError("[ABS Exception] Error during bundle construction: " + e.getMessage(), e);
            handler.handleCompletion(e.getMessage(), FailureType.BUNDLE_CONSTRUCTION_FAILURE);
        }
        return null;
    }
}
