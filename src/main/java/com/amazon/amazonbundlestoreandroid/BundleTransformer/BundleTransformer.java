/*
 * Builds a new bundle folder from an optional old bundle folder and a downloaded diff folder,
 * driven by the diff's transform.json. transform loads that file first, then runs fixed steps in
 * order: copy the old bundle unless the delete block starts with "*", remove deleted paths, carry
 * moved or kept old files over, copy in the diff's content folder, and finally duplicate files
 * inside the new bundle. Every path taken from the JSON is checked against its base folder using
 * canonical paths before use. An IOException in any step removes the partly built new bundle and
 * is rethrown wrapped in an Exception.
 */
package com.amazon.amazonbundlestoreandroid.BundleTransformer;

import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BundleTransformer {

    public static final String TRANSFORM_FILE_NAME = "transform.json";

    public static final String CONTENTS_DIR_NAME = "content";

    public static final String DELETE_ALL_CONTENT_TOKEN = "*";

    // Builds the new bundle from the old bundle (if any) and the received diff.
    public static void transform(File oldBundle, File newBundle, File diffDir) throws Exception {
        // Loaded outside the try block, so a missing transform.json throws before newBundle is
        // touched, and the cleanup below does not run.
        BundleTransform bundleTransform = loadTransformJsonFile(diffDir);

        try {
            if (oldBundle != null) {
                // The delete and moveOld steps act on the copy made here, and copyNewFiles runs
                // after them, so the diff's files are placed last, followed only by duplicateNew.
                duplicateOldBundle(bundleTransform.getDelete(), oldBundle, newBundle);
                deleteOldFiles(bundleTransform.getDelete(), newBundle);
                moveOrDuplicateOldFiles(bundleTransform.getMoveOld(), oldBundle, newBundle);
            }
            copyNewFiles(diffDir, newBundle);
            // Runs last so that its sources can be files that copyNewFiles has just placed in the
            // new bundle.
            duplicateNewFiles(bundleTransform.getDuplicateNew(), newBundle);
        } catch (IOException e) {
            Utilities.printError("Error in transforming bundle", "Error occurred in transformation steps", e);
            FileUtils.deleteFileOrFolder(newBundle);
            throw new Exception(e);
        }
    }

    /**
     * Reads transform.json from the top of diffDir with Gson. Keys absent from the JSON leave
     * fields null, and the BundleTransform getters turn those into empty blocks. A missing file is
     * logged and rethrown wrapped in an Exception; other read or parse errors propagate as thrown.
     */
    public static BundleTransform loadTransformJsonFile(File diffDir) throws Exception {
        BundleTransform bundleTransform;
        BufferedReader transformJsonReader = null;
        FileReader transformJsonFile = null;
        try {
            String transformJsonPath = FileUtils.joinPaths(diffDir.getPath(), TRANSFORM_FILE_NAME);
            transformJsonFile = new FileReader(transformJsonPath);
            transformJsonReader = new BufferedReader(transformJsonFile);
            Gson gson = new Gson();
            bundleTransform = gson.fromJson(transformJsonReader, BundleTransform.class);
        } catch (FileNotFoundException e) {
            Utilities.printError("Error in loading transform", "transform.json absent from diff received", e);
            throw new Exception(e);
        } finally {
            Utilities.closeQuietly(transformJsonFile);
            Utilities.closeQuietly(transformJsonReader);
        }
        return bundleTransform;
    }

    /**
     * Removes each listed path, taken relative to newBundle, from the copy of the old bundle. A
     * path that resolves outside newBundle, such as "../x", is skipped silently rather than
     * failing the transform.
     */
    public static void deleteOldFiles(String[] delete, File newBundle) {
        String newBundleDir = newBundle.getPath();

        // With the delete-all token the old bundle was never copied, so there is nothing here to
        // remove.
        if (blockContainsDeleteAllToken(delete)) {
            return;
        }

        for (String deletePath : delete) {
            File oldFile = new File(FileUtils.joinPaths(newBundleDir, deletePath));
            if (!isInsideDirectory(newBundle, oldFile)) {
                continue;
            }
            FileUtils.deleteFileOrFolder(oldFile);
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing, and the separator
     * suffix keeps a sibling such as /data/bundle2 from matching /data/bundle. Example: directory
     * /data/b and file /data/b/../c become /data/b and /data/c, so the result is false. A path
     * that cannot be resolved counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(directoryPath) || filePath.startsWith(directoryPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins relativePath onto directory and throws IOException when the result escapes it, which
     * makes transform delete the new bundle.
     */
    private static File resolveInDirectory(File directory, String relativePath) throws IOException {
        File file = new File(directory, relativePath);
        if (!isInsideDirectory(directory, file)) {
            throw new IOException("Path outside bundle directory: " + relativePath);
        }
        return file;
    }

    /**
     * Returns true if previous bundle should be duplicated into new bundle according to delete block of transform.json prior to transformation steps.
     *
     * @param delete
     * @return true if previous bundle should be duplicated else false
     */
    public static boolean shouldDuplicatePreviousBundle(String[] delete) {
        return !blockContainsDeleteAllToken(delete);
    }

    /**
     * Only the first entry is checked: ["*"] and ["*", "a.js"] mean delete all, ["a.js", "*"] does
     * not, and an empty array returns false.
     */
    public static boolean blockContainsDeleteAllToken(String[] deletesArray) {
        return deletesArray.length > 0 && deletesArray[0].equals(DELETE_ALL_CONTENT_TOKEN);
    }

    /* Move the files in old bundle according to the moveOld map in transform.json. If duplicate movement then old file is duplicated,else the old
     * file is moved to its
     * destination*/
    public static void moveOrDuplicateOldFiles(Map<String, String[]> moveOldFileFormatDTO, File oldBundleDir, File newBundleDir)
            throws IOException {
        // Sources are read from the old bundle and written into the new one. With deletion on, any
        // source not also named as a destination is removed from the new bundle's copy.
        try {
            moveOrDuplicateFiles(oldBundleDir, newBundleDir, moveOldFileFormatDTO, true);
        } catch (IOException e) {
            Utilities.printError("Error in moving/duplicating old files in new bundle dir", e);
            throw new IOException(e);
        }
    }

    /*copy the files from the new diff to the new bundle directory*/
    public static void copyNewFiles(File diffDir, File newBundle) throws IOException {
        String newBundleDir = newBundle.getPath();

        // The contents of the diff's "content" folder are copied into the root of the new bundle;
        // a diff without that folder adds nothing.
        File newFilesDirectory = new File(FileUtils.joinPaths(diffDir.getPath(), CONTENTS_DIR_NAME));

        if (newFilesDirectory.exists()) {
            FileUtils.copyFolderContents(newFilesDirectory, newBundleDir);
        }
    }

    /* duplicate the new files within the new bundle dir*/
    public static void duplicateNewFiles(Map<String, String[]> duplicateNewFileFormatObject, File newBundleDir) throws IOException {
        try {
            // Source and destination are both the new bundle, and deletion is off, so every source
            // file stays.
            moveOrDuplicateFiles(newBundleDir, newBundleDir, duplicateNewFileFormatObject, false);
        } catch (IOException e) {
            Utilities.printError("Error in duplicating new files in new bundle dir", e);
            throw new IOException(e);
        }

    }

    public static void duplicateOldBundle(String[] deletes, File oldBundleDir, File newBundleDir) throws IOException {
        try {
            // Copies the whole old bundle unless the delete block starts with "*". In that case
            // nothing is copied here, but moveOld can still bring single files across.
            if (shouldDuplicatePreviousBundle(deletes)) {
                FileUtils.copyFolderContents(oldBundleDir, newBundleDir.getAbsolutePath());
            }
        } catch (Exception e) {
            Utilities.printError("Error in duplicating old bundle contents to new bundle dir", e);
            throw new IOException(e);
        }

    }

    /**
     * Copies each source key to every destination in its array. Then, when shouldDeleteDuplicate
     * is set, it deletes from destination each source that never appeared as a destination.
     * Example with {"a.js": ["b.js"]}: old a.js is copied to new b.js, duplicates becomes {b.js},
     * and new a.js is deleted, so the file is moved. With {"a.js": ["a.js", "b.js"]} the self copy
     * is skipped, a.js is in duplicates, and both files remain.
     */
    public static void moveOrDuplicateFiles(File source, File destination, Map<String, String[]> moveFilesFormatDTO,
                                            boolean shouldDeleteDuplicate) throws IOException {

        // Gathers destinations across all keys, so a source named as the destination of any key is
        // kept. Deletion waits until every copy is done.
        Set<String> duplicates = new HashSet<String>();

        for (String sourceFilePath : moveFilesFormatDTO.keySet()) {
            // duplicate or move the file to the destination
            String[] destinationFilePaths = moveFilesFormatDTO.get(sourceFilePath);
            File sourceFile = resolveInDirectory(source, sourceFilePath);
            for (String destinationFilePath : destinationFilePaths) {
                duplicates.add(destinationFilePath);
                // A destination equal to its source is only marked as kept; copying a file onto
                // itself is skipped.
                if (!sourceFilePath.equals(destinationFilePath)) {
                    File destinationFile = resolveInDirectory(destination, destinationFilePath);
                    FileUtils.copyFile(sourceFile, destinationFile);
                }
            }
        }

        //delete the source files that were moved rather than kept
        if (shouldDeleteDuplicate) {
            for (String sourceFilePath : moveFilesFormatDTO.keySet()) {
                if (!duplicates.contains(sourceFilePath)) {
                    // Resolved against destination, not source. For moveOld this removes the copy
                    // left in the new bundle, and the old bundle itself is never changed.
                    File fileToDelete = resolveInDirectory(destination, sourceFilePath);
                    FileUtils.deleteFileOrFolder(fileToDelete);
                }
            }
        }
    }
}
