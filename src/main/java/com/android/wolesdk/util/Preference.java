/*
 * Thin static wrappers over one SharedPreferences file per name, opened private to the app on
 * every call. The getters return "" or 0 for unset keys, and the two setters differ only in
 * storing a string or a long.
 */
package com.android.wolesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the SharedPreferences file called name. Writes are committed at once, so a value
 * written on a worker thread can be read straight after.
 */
public class Preference {

	private static SharedPreferences get(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Returns "" when the key is unset. */
	public static String getPreferenceInfo(String name, Context context, String key) {
		return get(context, name).getString(key, "");
	}

	/** Returns 0 when the key is unset. */
	public static long getPreferenceLong(Context context, String name, String key) {
		return get(context, name).getLong(key, 0);
	}

	/**
	 * commit writes synchronously and returns whether it succeeded; that result is ignored here.
	 */
	public static void setPreferenceInfo(String name, Context context, String key, String value) {
		get(context, name).edit().putString(key, value).commit();
	}

	public static void setPreferenceInfo(String name, Context context, String key, long value) {
		get(context, name).edit().putLong(key, value).commit();
	}
}
