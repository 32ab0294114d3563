/*
 * Static entry points that start asynchronous JSON requests through JSONAjaxCallback and that read
 * or write AQuery's file cache directly. Each request method logs and returns without starting a
 * request when the callback is null. The methods that return the callback let callers drop its
 * response through cancelTask. The request variants differ in cache mode and in whether
 * ClientInfo's parameter map is attached. VVStatisticUtil writes video info with cacheFile and
 * reads it back with getCachedFileBaidu under the same URL.
 */
package com.android.wolesdk.resources;

import android.content.Context;

import com.android.wolesdk.model.ClientInfo;
import com.android.wolesdk.util.Trace;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ResourceManager{
	private static final String TAG = "ResourceManager";
	/**
	 * Returns null when callback is null. Otherwise the request is already started, and the
	 * returned object can be given to cancelTask.
	 */
	public static final JSONAjaxCallback getJSONObject(Context context, 
			String url, boolean isFileCache, ResourceCallback callback) {
		if (callback == null) {
			Trace.e(TAG, "the callback is null!");
			return null;
		}
		JSONAjaxCallback cb = new JSONAjaxCallback(isFileCache, callback);
		cb.url(url).async(context);
		return cb;
	}
	
	/**
	 * Uses the refresh constructor, so a fresh fetch is made and still written to the file cache.
	 * Nothing is returned, so the caller cannot cancel it.
	 */
	public static final void getJSONObject(Context context, 
			String url, ResourceCallback callback) {
		if (callback == null) {
			Trace.e(TAG, "the callback is null!");
			return;
		}
		JSONAjaxCallback jsoncb = new JSONAjaxCallback(callback, true);

		Map<String, Object> params = ClientInfo.getClientInfoMap(context);
		jsoncb.params(params);

		jsoncb.url(url).async(context);
		
	}
	
	/**
	 * expireMillis lets AQuery serve a cached result younger than that age instead of fetching.
	 * For example, 60000 reuses a result up to one minute old.
	 */
	public static final JSONAjaxCallback getJSONObject(Context context, 
			String url, long expireMillis, 
			ResourceCallback callback) {
		if (callback == null) {
			Trace.e(TAG, "the callback is null!");
			return null;
		}
		
		JSONAjaxCallback jsoncb = new JSONAjaxCallback(callback, expireMillis);
		jsoncb.url(url).async(context);
		return jsoncb;

	}
	
	/**
	 * Default constructor, so the file cache is on, with the client-info map sent as parameters.
	 */
	public static final void postData(Context context, 
			String url, ResourceCallback callback) {
		if (callback == null) {
			Trace.e(TAG, "the callback is null!");
			return;
		}
		
		JSONAjaxCallback jsoncb = new JSONAjaxCallback(callback);
		
		Map<String, Object> params = ClientInfo.getClientInfoMap(context);
		
		jsoncb.params(params);
		jsoncb.url(url).async(context);
	}
	
	public static final JSONAjaxCallback postData(Context context, 
			String url, boolean isFileCache, ResourceCallback callback) {
		if (callback == null) {
			Trace.e(TAG, "the callback is null!");
			return null;
		}
		
		JSONAjaxCallback jsoncb = new JSONAjaxCallback(isFileCache, callback);
		
		Map<String, Object> params = ClientInfo.getClientInfoMap(context);
		
		jsoncb.params(params);
		
		jsoncb.url(url).async(context);
		
		return jsoncb;
	}
	
	public static final void postData(Context context, 
			String url, long expireMillis, ResourceCallback callback) {
		if (callback == null) {
			Trace.e(TAG, "the callback is null!");
			return;
		}
		
		JSONAjaxCallback jsoncb = new JSONAjaxCallback(callback, expireMillis);
		
		Map<String, Object> params = ClientInfo.getClientInfoMap(context);
		
		jsoncb.params(params);
		
		jsoncb.url(url).async(context);
		
	}
	
	/**
	 * Stores the JSON text in the cache file AQuery derives from urlCache, where the getCachedFile
	 * readers look. Any error is printed and dropped.
	 */
	public static void cacheFile(Context context, String urlCache, JSONObject json) {
		try {
			  byte[] data = json.toString().getBytes();
			File dir = AQUtility.getCacheDir(context);
			  File cacheFile = AQUtility.getCacheFile(dir, urlCache);

			  AQUtility.store(cacheFile, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no cached file exists or when parsing fails. Because of the cast, cached
	 * text whose top level is not an object also ends in the catch and yields null.
	 */
	public static JSONObject getCachedFile(Context context, String urlCache) {
		AQuery aq = new AQuery(context);
		File file = aq.getCachedFile(urlCache);
		JSONObject obj = null;
		
		if (file != null) {
			InputStream is;
			String output = null;
			try {
				is = new FileInputStream(file);
				byte[] data = AQUtility.toBytes(is);
				output = new String(data, "UTF-8");
				
				obj = (JSONObject) new JSONTokener(output).nextValue();
			} catch (Exception e) {
				
				AQUtility.debug(e);
				AQUtility.debug(output);
			}
		}
		
		return obj;
	}
	
	/**
	 * Like getCachedFile, but a file one hour old or older (1000*60*60 = 3,600,000 ms) is deleted
	 * and null is returned, so the caller refetches. For example, a file written 59 minutes ago is
	 * still read.
	 */
	public static JSONObject getCachedFileBaidu(Context context, String urlCache) {
		AQuery aq = new AQuery(context);
		File file = aq.getCachedFile(urlCache);
		JSONObject obj = null;
		if (file != null) {
			long refreshTime = System.currentTimeMillis() - file.lastModified();
			if (refreshTime >= 1000 * 60 * 60) {
				file.delete();
				return null;
			}
		}
		if (file != null) {
			InputStream is;
			String output = null;
			try {
				is = new FileInputStream(file);
				byte[] data = AQUtility.toBytes(is);
				output = new String(data, "UTF-8");
				
				obj = (JSONObject) new JSONTokener(output).nextValue();
			} catch (Exception e) {
				AQUtility.debug(e);
				AQUtility.debug(output);
			}
		}
		
		return obj;
	}
	
	/**
	 * Checks only that a cache file is present; its age is not considered.
	 */
	public static boolean isCachedFileExists(Context context, String urlCache) {
		AQuery aq = new AQuery(context);
		File file = aq.getCachedFile(urlCache);
		
		return file != null;
	}
	
	/**
	 * Sends exactly the caller's params with the file cache turned off, so the response is not
	 * stored on disk.
	 */
	public static final JSONAjaxCallback postData(Context context, 
			String url,
			Map<String, Object> params, 
			ResourceCallback callback) {
		if (callback == null) {
			Trace.e(TAG, "the callback is null!");
			return null;
		}
		
		JSONAjaxCallback jsoncb = new JSONAjaxCallback(callback);
		jsoncb.fileCache(false);
		
		jsoncb.params(params);
		jsoncb.url(url).async(context);
		
		return jsoncb;
		
	}
	
}
