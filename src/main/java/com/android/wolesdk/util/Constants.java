/*
 * Named string values for vv_type and vv_from: an online type and an empty default.
 */
package com.android.wolesdk.util;

public class Constants {
	public static final String VV_TYPE_ONLINE = "online";
	public static final String VV_FROM_DEFAULT = "";
}
