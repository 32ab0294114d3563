/*
 * Tells whether a response has an info object with a non-empty vid. A null json or a missing info
 * lands in the catch and gives false.
 */
package com.android.wolesdk.util;

import org.json.JSONObject;

public class JsonParser {
	public static boolean checkHasVideoInfo(JSONObject json)
	{
		try {
			JSONObject jsonInfo = json.optJSONObject("info");
			String vid = jsonInfo.optString("vid");
			if ("".equals(vid)) {
				return false;
			}else {
				return true;   
			}   
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
