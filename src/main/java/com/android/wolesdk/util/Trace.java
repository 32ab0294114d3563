/*
 * Forwards info, debug and error messages to android.util.Log, under the fixed "WoleSDK" tag
 * unless the caller passes a tag of its own.
 */
package com.android.wolesdk.util;

import android.util.Log;

/**
 * Log output of the library, over android.util.Log.
 */
public class Trace {
	private static final String TAG = "WoleSDK";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
