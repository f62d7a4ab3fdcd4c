/*
 * String keys and values shared by the metrics code. MetricsEventCreator uses them for event
 * names, the component name and attribute keys, and ABSMetricsEvent reads several EventConstants
 * keys back when composing its component name. Changing a value changes the names recorded with
 * each metric.
 */
package com.amazon.amazonbundlestoreandroid.metrics;

/**
 * Holds all constants to identify ABS specific metrics params
 */
public final class ABSMetricsConstants {

    /**
     * UPDATER is the component name given to both events MetricsEventCreator builds.
     */
    public final class DCMComponentNames {
        // ABS specific DCM component names
        public static final String UPDATER = "Updater";
    }

    // ABS specific DCM Event Names
    public final class EventNames {
        /**
         * MetricsEventCreator picks ROLLBACK_SUCCESSFUL or UPDATE_SUCCESSFUL by comparing bundle
         * version codes, and uses FAILURE, whose value is updateFailed, for failure events.
         */
        public static final String ROLLBACK_FAILURE = "rollbackFailure";
        public static final String UPDATE_SUCCESSFUL = "updateSuccessful";
        public static final String ROLLBACK_SUCCESSFUL = "rollbackSuccessful";
        public static final String FAILURE = "updateFailed";
    }

    // ABS specific DCM Event Attributes / Metadata values
    public final class EventConstants {
        /**
         * Keys of the custom, counter and timer maps; ABSMetricsEvent.getComponentName looks up
         * APP_ID, ENV_ID, BUNDLE_ID, BUNDLE_VERSION, TYPE and ERROR_MESSAGE by these exact
         * strings.
         */
        public static final String APP_ID = "AppId";
        public static final String ENV_ID = "EnvId";
        public static final String BUNDLE_ID = "BundleId";
        public static final String BUNDLE_VERSION = "BundleVersion";
        public static final String BUCKET = "Bucket";
        public static final String APP_VERSION = "AppVersion";
        public static final String OS_VERSION = "OsVersion";
        public static final String DEVICE_ID = "DeviceId";
        public static final String PLATFORM = "Platform";
        public static final String SOURCE = "Source";
        public static final String DOWNLOAD_TIME = "DownloadTime";
        public static final String TIME = "Time";
        public static final String EVENT_TIMESTAMP = "EventTimestamp";
        public static final String NO_OF_RETRIES = "NoOfRetries";
        public static final String EVENT_NAME = "EventName";
        public static final String CONNECTION_TYPE = "ConnectionType";
        public static final String ERROR_RESPONSE_CODE = "ErrorResponseCode";
        public static final String ERROR_MESSAGE = "ErrorMessage";
        public static final String TYPE = "Type";
        public static final String COUNT = "Count";
        public static final String MESSAGE = "Message";
    }

    /**
     * Values passed as the type of a failure event; a non-null TYPE entry makes getComponentName
     * append errorType and errorMessage segments.
     */
    public final class FailureType {
        public static final String METADATA_RESPONSE = "metadataResponse";
        public static final String CERT_DOWNLOAD = "certDownload";
        public static final String BUNDLE_DOWNLOAD = "bundleDownload";
        public static final String BUNDLE_CONSTRUCTION_FAILURE = "bundleConstruction";
        public static final String UNZIP_FAILURE = "diffUnzip";
        public static final String PERMANENT_BUNDLE_SAVE_FAILURE = "permanentlyFailedBundleLoad";
        public static final String CERT_LOADING = "certLoading";
        public static final String SIGNATURE = "signature";
        public static final String IO_OPERATION_BUNDLE = "ioOperationBundle";
        public static final String IO_OPERATION_CERT = "ioOperationCert";
        public static final String IO_OPERATION_SIGN_VERIFICATION = "ioOperationSignVerification";
    }
}
