package com.amazon.amazonbundlestoreandroid.util;

import com.amazon.amazonbundlestoreandroid.Constants.Constants.BundleConstants;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A static class which contains file utilities.
 */
public class FileUtils {
    public static final int WRITE_BUFFER_SIZE = 1024 * 32; // 32kb
    /**
     * Obtained once at class load, so every method shares this single preferences instance.
     */
    public static SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
    /**
     * Local file header signature found at the start of a ZIP archive.
     */
    public static byte[] ZIP_MAGIC_BYTES = new byte[] { 0x50, 0x4B, 0x03, 0x04 };
    public static String DIFF_DIR_PREFIX = "diff_";

    /**
     * Unzips the given zip file to a target path
     *
     * @param fileInput a {@link File} instance of the zip file to unzip
     * @param targetPath where to unzip contents to
     *
     * @return {@code true} if unzipping was successful, otherwise {@code false}
     *
     * @throws IOException (used by {@link FileInputStream} and {@link FileOutputStream}
     */
    public static boolean unzipFile(File fileInput, String targetPath) throws IOException {
        boolean unzippingSucceeded = true;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        ZipInputStream zis = null;

        try {
            fis = new FileInputStream(fileInput);
            bis = new BufferedInputStream(fis);
            zis = new ZipInputStream(bis);
            File targetDirectory = new File(targetPath);
            byte[] buffer = new byte[WRITE_BUFFER_SIZE];
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                try {
                    if (!saveZipEntry(ze, zis, targetDirectory, buffer)) {
                        // On the first rejected or failed entry the whole target directory is
                        // deleted, so a partial extraction is never left behind.
                        deleteFileOrFolder(targetDirectory);
                        unzippingSucceeded = false;
                        break;
                    }
                } catch (Exception e) {
                    unzippingSucceeded = false;
                    deleteFileOrFolder(targetDirectory);
                    Utilities.printError("Unzipping failed", e);
                    break;
                }
            }
        } finally {
            Utilities.closeQuietly(zis);
            Utilities.closeQuietly(bis);
            Utilities.closeQuietly(fis);
        }
        return unzippingSucceeded;
    }

    /**
     * Saves the zip entry to targetFile
     *
     * @param ze the zip entry to save
     * @param zis the inputstream
     * @param targetFile the directory to save to
     *
     * @return {@code true} if saving the zip entry was successful, otherwise {@code false}
     *         failure is expected if the zip entry is trying to be saved outside of the targetDirectory
     *
     * @throws IOException (used by {@link FileInputStream} and {@link FileOutputStream}
     */
    public static boolean saveZipEntry(ZipEntry ze, ZipInputStream zis, File targetFile, byte[] buffer) throws IOException {
        String name = ze.getName();
        // Entry names may contain ".." segments or absolute paths; the canonical check below keeps
        // output within targetFile.
        File canonicalFile = new File(targetFile, name);
        if (!isCanonicalPathValid(canonicalFile, targetFile)) {
            Utilities.printLog("Invalid unzipped canonical path: Unzipped entry " + name + " lies outside of target directory. Skipping.");
            return false;
        }
        if (ze.isDirectory()) {
            canonicalFile.mkdirs();
        } else {
            File parentDir = canonicalFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(canonicalFile);
            try {
                int len;
                // ZipInputStream reports -1 at the end of the current entry, not the end of the
                // archive.
                while ((len = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                Utilities.closeQuietly(fos);
            }
        }
        long zeLastModifiedDate = ze.getTime();
        // A zero or negative time means the entry carries no timestamp, so the file keeps its
        // extraction time.
        if (zeLastModifiedDate > 0L) {
            canonicalFile.setLastModified(zeLastModifiedDate);
        }
        return true;
    }

    /**
     * Checks if the file's canonical path is within or immediately contained in a target directory
     *
     * @param file the file to check
     * @param targetDirectory the directory that the file is being extracted into
     *
     * @return {@code true} if canonical path validation passes, otherwise {@code false}
     *
     * @throws IOException in the event of an I/O exception
     */
    public static Boolean isCanonicalPathValid(File file, File targetDirectory) throws IOException {
        String targetPath = targetDirectory.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        // The appended separator rejects sibling directories sharing a name prefix, for example
        // /data/app2 against /data/app, and also rejects the target directory itself.
        return (filePath.startsWith(targetPath + File.separator));
    }

    /**
     * Checks whether the data starts with the zip file signature
     *
     * @param data the bytes to check
     *
     * @return {@code true} if the data begins with the zip magic bytes, otherwise {@code false}
     */
    public static boolean isZipFile(byte[] data) {
        // Null or input shorter than four bytes cannot be a ZIP file and returns false.
        if (data == null || data.length < ZIP_MAGIC_BYTES.length) {
            return false;
        }
        for (int i = 0; i < ZIP_MAGIC_BYTES.length; i++) {
            if (data[i] != ZIP_MAGIC_BYTES[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes data to a file in the given directory, creating the directory if needed
     *
     * @param data the bytes to write
     * @param rootDir the directory to write into
     * @param filename the name of the file
     *
     */
    public static void saveFile(byte[] data, String rootDir, String filename) throws IOException {
        File dir = new File(rootDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
        } finally {
            Utilities.closeQuietly(fos);
        }
    }

    /**
     * Lets the checked IOException below escape without a throws clause.
     */
    @SneakyThrows
    public static void copyFolderContents(File inputFolder, String outputPath) {
        if (!inputFolder.isDirectory()) {
            IOException noDirException = new IOException("[ABS Exception] " + inputFolder.getPath() +
                    " is not a" + "directory. Cannot copy contents of this file to another directory");
            Utilities.printError("Failed to copy contents of " + inputFolder.getPath(), noDirException);
            throw noDirException;
        }

        File outputDir = new File(outputPath);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        File[] subFiles = inputFolder.listFiles();
        // Subdirectories recurse through copyFileOrFolder, which calls back into this method.
        for (File file : subFiles) {
            copyFileOrFolder(file, outputPath);
        }
    }

    public static void copyFileOrFolder(File inputFile, String outputPath) {
        File outputDir = new File(outputPath);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        if (inputFile.isDirectory()) {
            String outputFolder = FileUtils.joinPaths(outputPath, inputFile.getName());
            copyFolderContents(inputFile, outputFolder);
        } else {
            File outputFile = new File(outputDir, inputFile.getName());
            copyFile(inputFile, outputFile);
        }
    }

    /**
     * Deletes any directories that aren't the current or previous stable bundle
     *
     * @param appRootPath The root path of the application
     */
    public static void deleteUnusedBundleDirectories(String appRootPath) {
        String jsCodePath = FileUtils.joinPaths(appRootPath, BundleConstants.ABS_STORED_JS_FOLDER);

        File jsCodeDir = new File(jsCodePath);
        if (jsCodeDir.isDirectory()) {
            File[] files = jsCodeDir.listFiles();
            for (File file : files) {
                // Keeps only the directories named by the current and previous stable bundle ids;
                // loose files in JSCode are left in place.
                if(file.isDirectory() && !file.getName().equals(sessionSharedPrefs.getCurrentBundleId()) &&
                        !file.getName().equals(sessionSharedPrefs.getPreviousStableBundleId())) {
                    deleteFileOrFolder(file);
                }
            }
        } else {
            Utilities.printError("JSCode should be a directory", new Exception("JSCode folder should be a directory"));
        }
    }

    public static void deleteFileOrFolder(File deleteFile) {
        if (deleteFile.isDirectory()) {
            File[] children = deleteFile.listFiles();
            // Children must be removed first because a non-empty directory cannot be deleted.
            for (File f : children) {
                if (f.isDirectory()) {
                    deleteFileOrFolder(f);
                } else if (!f.delete()) {
                    Utilities.printError("Error deleting file", new Exception("Error deleting file at " + deleteFile.getName()));
                }
            }
        }

        if (!deleteFile.delete()) {
            Utilities.printError("Error deleting file", new Exception("Error deleting file at " + deleteFile.getName()));
        }
    }

    /**
     * Gets the bundle directory path for the given route inside the JSCode folder
     * of the application root path
     * @param indexRoute index will be selected from this route
     * @param appRootPath the directory of the application's location on the device
     *
     * @return {@link String} of path
     */
    public static String getBundleDirectory (String indexRoute, String appRootPath) {
        return FileUtils.joinPaths(appRootPath, BundleConstants.ABS_STORED_JS_FOLDER, indexRoute);
    }

    /**
     * Gets the diff bundle's directory
     *
     * @param indexRoute index will be selected from this route
     * @param appRootPath the directory of the application's location on the device
     *
     * @return {@link String} of path
     */
    public static String getBundleDiffDirectory (String indexRoute, String appRootPath) {
        return FileUtils.joinPaths(appRootPath, BundleConstants.ABS_STORED_JS_FOLDER,
                DIFF_DIR_PREFIX + indexRoute);
    }

    /**
     * Process the path into a standardized rooted directory
     *
     * @param strings paths to be joined
     *
     * @return {@link String} of path
     */
    public static String joinPaths(String... strings) {
        StringBuilder fullPath = new StringBuilder();
        // Separators are added between parts only, for example ("a", "JSCode", "x") gives
        // "a/JSCode/x"; at least one argument is required.
        for(int i = 0; i < strings.length-1; i++) {
            fullPath.append(strings[i]).append(File.separator);
        }
        fullPath.append(strings[strings.length-1]);
        return fullPath.toString();
    }

    /**
     * Check if a file exists at the given location
     *
     * @param path the path to check
     *
     * @return {@code true} if a file exists at the path, otherwise {@code false}
     */
    public static boolean doesFileExistAtPath(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Copies file from src to dest
     *
     * @param src {@link File} to copy
     * @param dest {@link File} to copy to
     *
     * @throws IOException (used by {@link FileInputStream} and {@link FileOutputStream}
     */
    @SneakyThrows
    public static void copyFile(File src, File dest) {
        BufferedInputStream bufferedInputStream = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File parentDestFile = new File(dest.getParent());
            if (!parentDestFile.exists()) {
                parentDestFile.mkdirs();
            }

            byte[] buffer = new byte[WRITE_BUFFER_SIZE];
            fileInputStream = new FileInputStream(src);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            fileOutputStream = new FileOutputStream(dest);
            int len;
            // Stops on end of stream, which read reports as -1.
            while ((len = bufferedInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }
        } finally {
            Utilities.closeQuietly(fileInputStream);
            Utilities.closeQuietly(bufferedInputStream);
            Utilities.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Gets public certificate
     *
     * @param keyFile the download key file
     * @param appRootPath the application root
     *
     * @return {@link InputStream} of certificate or {@code null} if certificate or key is invalid
     */
    public static InputStream getSavedCertFile(String keyFile, String appRootPath) {
        try {
            String apiBase = sessionSharedPrefs.getCertificateUrl();

            // The saved certificate is used only when its recorded URL matches the key file's base
            // URL, ignoring case.
            if (!apiBase.isEmpty() && apiBase.equalsIgnoreCase(Utilities.getBaseUrl(keyFile))) {
                File certFile = new File(FileUtils.joinPaths(appRootPath, BundleConstants.ABS_STORED_CERT_FOLDER,
                        BundleConstants.ABS_STORED_CERT_FILENAME));
                if (certFile.exists()) {
                    return new FileInputStream(certFile);
                }
            }
        }
        catch (Exception ignore) {}
        return null;
    }
}
