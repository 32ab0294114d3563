/*
 * Stateless helpers: an MD5 hex digest, the kind of the active network, whether external storage
 * is mounted, and the portrait screen width. getNetType feeds ClientInfo's net_type field, which
 * is lower-cased there.
 */
package com.android.wolesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WoleApiTools {

	public enum NetType {
		WIFI, CELLULAR, NONE
	}

	/** The MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255, so %02x always writes two
				// digits: a byte of -1 prints "ff", and the 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** WIFI or CELLULAR for a connected active network, NONE without one. */
	public static NetType getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetType.NONE;
		}
		// Any connected type other than wifi, ethernet included, is reported as CELLULAR.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.WIFI : NetType.CELLULAR;
	}

	public static boolean isSDCardExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The screen's width in portrait, its shorter side, in pixels. */
	public static int getPotraitWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels);
	}
}
