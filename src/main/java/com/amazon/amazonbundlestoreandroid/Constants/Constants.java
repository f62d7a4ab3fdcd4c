/*
 * Groups string constants in nested classes: names used with intents, log tags, and the file
 * names, folders and labels for stored bundles.
 */
package com.amazon.amazonbundlestoreandroid.Constants;

public class Constants {

    /**
     * Inner classes may declare these because static final String fields with constant values are
     * compile-time constants; they are read as Constants.IntentStrings.ABS_MANDATORY and so on.
     */
    public class IntentStrings {
        public static final String ABS_BUNDLE_UPDATED = "ABS_BUNDLE_UPDATED";
        public static final String ABS_BUILD_VERSION = "absBuildVersion";
        public static final String ABS_BUNDLE_VERSION = "absBundleVersion";
        public static final String ABS_MANDATORY = "absMandatory";
    }

    public class Tags {
        public static final String DEFAULT = "AmazonBundleStore";
        public static final String UPDATER = "ABSUpdater";
    }

    public class BundleConstants {
        public static final String ABS_STORED_JS_FILENAME = "index.android.bundle";
        public static final String ASSETS_PREFIX = "assets://";
        public static final String ASSETS_BUNDLE_FILEPATH = ASSETS_PREFIX + ABS_STORED_JS_FILENAME;
        public static final String ABS_STORED_CERT_FILENAME = "publicCertificate.pem";
        public static final String ABS_STORED_CERT_FOLDER = "PublicCertificate";
        public static final String ABS_STORED_JS_FOLDER = "JSCode";
        public static final String OFFLINE_BUILD_VERSION = "Offline Bundle";
        public static final String DEFAULT_BUNDLE_ID = "DefaultBundle";
    }

}
