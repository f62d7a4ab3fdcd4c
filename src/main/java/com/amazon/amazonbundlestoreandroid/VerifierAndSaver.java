/*
 * Checks a downloaded bundle's signature against the given public key certificate, may store that
 * certificate, and writes the bundle to disk, all in doInBackground off the main thread. A zip
 * payload is treated as a diff and extracted into the bundle's diff directory. Any other payload
 * is stored as the finished JavaScript file and marks construction complete in SessionSharedPrefs.
 * Failures come back as a Pair of message and FailureType. onPostExecute either hands that Pair to
 * the UpdateCompletionHandler or, on a null result, starts a BundleConstructor with the same
 * metadata, storage location and handler.
 */
package com.amazon.amazonbundlestoreandroid;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.amazon.amazonbundlestoreandroid.Constants.Constants.BundleConstants;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;
import com.amazon.amazonbundlestoreandroid.metrics.ABSMetricsConstants.FailureType;
import com.amazon.amazonbundlestoreandroid.security.SecureContentValidator;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.LogTags;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;

public class VerifierAndSaver extends AsyncTask<Void, Void, Pair<String, String>> {

    /**
     * This is the message of the wrapper thrown by saveAndExtractZipBundle, and doInBackground
     * looks for it in an exception message to classify the failure as an unzip failure.
     */
    public static final String UNZIP_ERROR_TAG = "Error in unzipping bundle: ";

    public final GetMetadataResponse metadataResponse;
    public final String storageLocation;
    public final SessionSharedPrefs sessionSharedPrefs;
    public final byte[] bundle;
    public final byte[] publicKeyCert;
    public final UpdateCompletionHandler handler;

    public VerifierAndSaver(GetMetadataResponse metadataResponse, byte[] bundle, byte[] publicKeyCert, String storageLocation,
        UpdateCompletionHandler handler) {
        this.metadataResponse = metadataResponse;
        this.bundle = bundle;
        this.publicKeyCert = publicKeyCert;
        this.storageLocation = storageLocation;
        this.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        this.handler = handler;
    }

    private Pair<String, String> getError(String errorDesc, String errorTag) {
        return new Pair<>(errorDesc, errorTag);
    }

    private void saveAndExtractZipBundle(byte[] bundle, String bundleId) throws Exception{
        try {
            String diffDirPath = FileUtils.getBundleDiffDirectory(bundleId, storageLocation);
            // The archive is first written into the diff directory under the bundle id as its file
            // name, then extracted into that same directory and deleted, leaving only its entries.
            FileUtils.saveFile(bundle, diffDirPath, bundleId);
            File diffFile =  new File(FileUtils.joinPaths(diffDirPath, bundleId));
            // A rejected entry removes the whole diff directory, archive included.
            if (!FileUtils.unzipFile(diffFile, diffDirPath)) {
                throw new IOException("Invalid zip entry in " + bundleId);
            }
            FileUtils.deleteFileOrFolder(diffFile);
        } catch (Exception e) {
            // Every failure here, a failed save included, is rewrapped with UNZIP_ERROR_TAG as
            // message and the original exception as cause.
            throw new Exception(UNZIP_ERROR_TAG, e);
        }
    }

    /**
     * Unzip file if the diff bundle as byte array is in zip format
     * or saves it directly otherwise.
     */
    private void saveBundleFile(byte[] bundle, String bundleId) throws Exception {
        if (FileUtils.isZipFile(bundle)) {
            saveAndExtractZipBundle(bundle, bundleId);
        } else {
            FileUtils.saveFile(bundle, FileUtils.getBundleDirectory(bundleId, storageLocation), BundleConstants.ABS_STORED_JS_FILENAME);
            // Nothing remains to transform for a full bundle, so this flag lets BundleConstructor
            // skip straight to recording load metadata.
            sessionSharedPrefs.setBundleConstructionComplete(true);
        }
    }

    private boolean verifyBundle(byte[] bundle, byte[] publicKeyCert,
        String signature) throws IOException, GeneralSecurityException {
        SecureContentValidator secureContentValidator = new SecureContentValidator();

        // The elapsed validation time in milliseconds is used only for the debug log.
        long validationTime = new Date().getTime();
        boolean isValidationSuccessful = secureContentValidator.validate(
                publicKeyCert,
                signature,
                bundle);
        validationTime = new Date().getTime() - validationTime;
        Log.d(LogTags.UPDATER, "ReactUpdater: bundle successfully verified in " + validationTime + " milliseconds");
        return isValidationSuccessful;
    }

    @Override
    public Pair<String, String> doInBackground(Void... params) {

        // Verify bundle signature
        try {
            // A false result and an exception during validation both end the task before anything
            // is written, with IO_OPERATION_SIGN_VERIFICATION as the type.
            if (!verifyBundle(bundle, publicKeyCert, metadataResponse.getSignature())) {
                String errorMsg = "Bundle signature does not match";
                Utilities.printError("[ABS Exception] Error during bundle verification: " + errorMsg, new GeneralSecurityException(errorMsg));
                return getError(errorMsg, FailureType.IO_OPERATION_SIGN_VERIFICATION);
            }
        } catch (Exception e) {
            Utilities.printError("[ABS Exception] Error during bundle verification: " + e.getMessage(), e);
            return getError(e.getMessage(), FailureType.IO_OPERATION_SIGN_VERIFICATION);
        }

        // Saves public certificate
        String dirPath;
        // A failed certificate save is only logged and does not stop the bundle from being saved.
        try {
            if (metadataResponse.shouldSaveCert()) {
                dirPath = FileUtils.joinPaths(storageLocation, BundleConstants.ABS_STORED_CERT_FOLDER);
                FileUtils.saveFile(publicKeyCert, dirPath, BundleConstants.ABS_STORED_CERT_FILENAME);
            }
        } catch (Exception e) {
            Utilities.printError("[ABS Exception] Error during cert save: " + e.getMessage(), e);
        }

        // Unzips and saves the diff bundle file
        try {
            saveBundleFile(bundle, metadataResponse.getBundleId());
        } catch (Exception e) {
            String errorTag;
            // The wrapper from saveAndExtractZipBundle carries UNZIP_ERROR_TAG as its message.
            // Other failures, from the plain file save, count as IO_OPERATION_BUNDLE.
            if (e.getMessage().contains(UNZIP_ERROR_TAG)) {
                Utilities.printError("[ABS Exception] Error during bundle unzip: " + e.getMessage(), e);
                errorTag = FailureType.UNZIP_FAILURE;
            } else {
                Utilities.printError("[ABS Exception] Error during bundle save: " + e.getMessage(), e);
                errorTag = FailureType.IO_OPERATION_BUNDLE;
            }
            return getError(e.getMessage(), errorTag);
        }
        // A null result tells onPostExecute that verification and saving succeeded.
        return null;
    }

    @Override
    public void onPostExecute(Pair<String, String> result) {
        // If verification or saving fails, the handler is notified of the error,
        // else bundle construction is started by moving to the next async task
        if(result != null) {
            this.handler.handleCompletion(result.first, result.second);
        } else {
            // onPostExecute runs on the main thread, so the next task is started from there.
            new BundleConstructor(metadataResponse, storageLocation, this.handler).execute();
        }
    }
}
