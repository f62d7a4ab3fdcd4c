package com.amazon.amazonbundlestoreandroid.util;

/**
 * Tags to be used for differentiating the source of logs
 * Common functionality log tag is stored as {@link LogTags#UITOOLKIT_RCT}
 * Use {@link LogTags#DEFAULT} when a class should have a default log tag
 */
public final class LogTags {

    public static final String OFFLINE_MODE = "UIToolkitReactOffline";
    public static final String UITOOLKIT_RCT = "UIToolkitReact";
    public static final String UPDATER = "UIToolkitReactUpdater";

    /**
     * Identical to UITOOLKIT_RCT, so logs from both share one tag.
     */
    public static final String DEFAULT = "UIToolkitReact";
}
