/*
 * Wraps an AQuery JSON request so that its result reaches a ResourceCallback. Each constructor
 * sets the cache behaviour: the file cache is on by default, chosen by the caller, forced on with
 * a refresh flag, or on with an expiry. When a request yields no JSON, callback builds a fallback
 * object carrying a result56 sentinel, so the listener gets an object rather than null, unless
 * cancelTask has cleared the listener.
 */
package com.android.wolesdk.resources;

import com.android.wolesdk.util.Trace;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

public class JSONAjaxCallback extends AjaxCallback<JSONObject> {
	private static final String TAG = "JSONObjectCallback";
	private boolean FILE_CACHE = true;
	private ResourceCallback mCallback = null;
	
	public JSONAjaxCallback(ResourceCallback callback){
		super();
		this.mCallback = callback;
		this.type(JSONObject.class).
			fileCache(FILE_CACHE);
	}
	
	public JSONAjaxCallback(boolean isFileCache, ResourceCallback callback){
		super();
		mCallback = callback;
		this.type(JSONObject.class).
			fileCache(isFileCache);
	}
	
	/**
	 * refresh(true) makes AQuery fetch anew instead of serving a cached copy, while the file cache
	 * still stores the new result.
	 */
	public JSONAjaxCallback(ResourceCallback callback, boolean isRefresh){
		super();
		this.mCallback = callback;
		this.type(JSONObject.class)
			.fileCache(true).refresh(isRefresh);
	}
	
	public JSONAjaxCallback(ResourceCallback callback, long expireMillis) {
		super();
		this.mCallback = callback;
		this.type(JSONObject.class).
			fileCache(FILE_CACHE).expire(expireMillis);
	}
	
	// Detaches the callback so a later response is no longer delivered
	public void cancelTask(){
		Trace.i(TAG, "cancelTask");
		mCallback = null;
	}

	@Override
	public void callback(String url, JSONObject json,
			AjaxStatus status) {
		if (mCallback!=null) {
			if(json == null) {
				try {
					// The result56 value is the one VVStatisticUtil.checkData treats as no
					// response. The status code then adds msg for codes -101 to -103, or code56
					// ("200" or "204") for those two codes.
					json = new JSONObject("{result56:\"-2147483648\"}");
					int httpCode = status.getCode();
					switch (httpCode) {
					case -103:
					case -102:
					case -101:
							json.put("msg", "暂无网络连接，请检查网络");
						break;
					case 200:
					case 204:
						json.put("code56", httpCode+"");
						break;

					default:
						break;
					}
				} catch (Exception e) {
				}

			}
			Trace.i(TAG, url);
			mCallback.GetResourceCallback(json);
		}

	}

}
