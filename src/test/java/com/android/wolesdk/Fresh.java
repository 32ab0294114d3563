package com.android.wolesdk;

import com.android.wolesdk.api.WoleSDK;
import com.android.wolesdk.data.DataBaseLocal;
import com.android.wolesdk.data.DataHandler;
import com.android.wolesdk.data.DataHelper;
import com.android.wolesdk.model.AdDownloader;
import com.android.wolesdk.model.AdManager;
import com.android.wolesdk.model.VideoPathManager;
import com.android.wolesdk.util.VVStatisticUtil;
import com.androidquery.util.AQUtility;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.StandInServer;

/**
 * Drops the library's singletons and static flags, which outlive a test, and starts the stand-in
 * server with its defaults, so that no test sees another's leftovers.
 */
public class Fresh {

	public static void start() throws Exception {
		set(WoleSDK.class, "instance", null);
		VideoPathManager.getInstance().clear();
		set(AdDownloader.class, "mInstance", null);
		set(DataHelper.class, "instance", null);
		DataBaseLocal.instance = null;
		((Map<?, ?>) get(DataHandler.class, "dictionary")).clear();
		// SDK_USEABLE and CAN_DOWNLOAD are both set back to true, the state each test assumes at
		// its start.
		AdManager.SDK_USEABLE = AdManager.CAN_DOWNLOAD = true;
		set(VVStatisticUtil.class, "mFlag", false);
		AQUtility.setCacheDir(null);
		StandInServer.start();
	}

	/**
	 * Reads a static field whether or not it is private; the null receiver means an instance field
	 * name would fail here.
	 */
	public static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
