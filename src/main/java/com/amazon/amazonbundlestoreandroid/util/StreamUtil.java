/*
 * Null-tolerant cleanup for finally blocks. Each helper logs the exception it catches instead of
 * throwing it: any Exception on close, IOException on release.
 */
package com.amazon.amazonbundlestoreandroid.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileLock;

public class StreamUtil {
	public static final String TAG = "StreamUtil";
	
	public static void finallyClose(final Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(Exception e) {
				Log.w(TAG, "Exception ignored while finally closing a resource.", e);
			}
		}
	}
	
	public static void finallyRelease(final FileLock fileLock) {
		if(fileLock != null) {
			try {
				fileLock.release();
			} catch(IOException e) {
				Log.w(TAG, "Exception ignored while finally releasing FileLock.", e);
			}
		}
	}
}
