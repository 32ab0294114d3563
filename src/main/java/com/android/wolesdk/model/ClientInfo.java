/*
 * Collects the client fields and writes them out two ways. getClientInfoMap builds them in a fixed
 * order, getAdClientInfo turns that map into a JSON object string, and getClientInfoVV adds
 * vv_type and vv_from and URL-encodes each value into a query. The acsuid is read from, or first
 * written to, the "setting" preferences, so every request from one install carries the same id.
 */
package com.android.wolesdk.model;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.android.wolesdk.util.Preference;
import com.android.wolesdk.util.WoleApiTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The client's fields sent with requests: device model, OS version, screen size, network type and
 * the acsuid.
 */
public class ClientInfo {

	public static Map<String, Object> getClientInfoMap(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// LinkedHashMap keeps the put order, so both outputs list model, os_version, screen,
		// net_type and acsuid, followed by the vv fields.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("model", Build.MODEL);
		map.put("os_version", Build.VERSION.RELEASE);
		// Width by height as currently reported: a 1080 by 1920 portrait screen gives "1080x1920",
		// and the same device in landscape gives "1920x1080".
		map.put("screen", dm.widthPixels + "x" + dm.heightPixels);
		map.put("net_type", WoleApiTools.getNetType(context).name().toLowerCase(Locale.US));
		map.put("acsuid", getAcsuid(context));
		return map;
	}

	/** The ad request's "client_info" object. */
	public static String getAdClientInfo(Context context) {
		return new JSONObject(getClientInfoMap(context)).toString();
	}

	/** The client's fields with vv_type and vv_from, as the query tail of the stat request. */
	public static String getClientInfoVV(Context context, String vv_type, String vv_from)
			throws UnsupportedEncodingException {
		Map<String, Object> map = getClientInfoMap(context);
		map.put("vv_type", vv_type);
		map.put("vv_from", vv_from);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// Separators go only between pairs, so two entries give "a=1&b=2", with no leading or
			// trailing ampersand.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8"));
		}
		return sb.toString();
	}

	/** This install's id for ad statistics: made once, then kept in the "setting" preferences. */
	public static String getAcsuid(Context context) {
		String acsuid = Preference.getPreferenceInfo("setting", context, "acsuid");
		if ("".equals(acsuid)) {
			acsuid = UUID.randomUUID().toString().replace("-", "");
			Preference.setPreferenceInfo("setting", context, "acsuid", acsuid);
		}
		return acsuid;
	}
}
