package jp.valdelix.sdk.common.util;

import android.util.Log;

/**
 * Writes SDK logs under one tag: messages at debug level, and throwables' full stack traces at
 * warning level.
 */
public class LogUtils {

	private static final String TAG = "ValdelixSDK";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void printStackTrace(Throwable throwable) {
		Log.w(TAG, Log.getStackTraceString(throwable));
	}
}
