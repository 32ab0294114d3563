/*
 * Reports video views to a statistics endpoint and keeps unsent ones in vv_table for later
 * retries. A view first needs video info (cid, textid, rfiles) for its flvid. That info comes from
 * a cached copy under an hour old, or it is fetched and cached; it yields the watch URL and stream
 * token sent in the stat request. work starts a thread that drains the table one row at a time.
 * The shared flag mPostNext holds back the next row until the previous report's callback runs, and
 * mFlag ends the loop when the table is empty or a step fails.
 */
package com.android.wolesdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.wolesdk.data.DataHandler;
import com.android.wolesdk.model.ClientInfo;
import com.android.wolesdk.model.VideoPathManager;
import com.android.wolesdk.model.VideoQuality;
import com.android.wolesdk.resources.ResourceCallback;
import com.android.wolesdk.resources.ResourceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class VVStatisticUtil {
	/**
	 * mFlag keeps the work thread looping. It is volatile so that a clear made on a callback
	 * thread is seen by the loop.
	 */
	private static volatile boolean mFlag = true;
	/**
	 * True while no report is in flight. The loop clears it before each send, and the stat
	 * callback sets it again.
	 */
	private static volatile boolean mPostNext = false;

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialisation guarantees it is created once.
	 */
	private static class VVStatisticHolder {
		public static VVStatisticUtil instance = new VVStatisticUtil();
	}

	public static VVStatisticUtil getInstance() {
		return VVStatisticHolder.instance;
	}

	/**
	 * Reads the first row only. It returns {"", ""} unless both the time and the flvid columns are
	 * non-empty, and then {time, flvid, vv_type, vv_from}.
	 */
	private static String[] popIdPair(Context context) {
		// Row values are read by position into time, flvid, vv_type and vv_from.
		Cursor cursor = DataHandler.select(context, "vv_table");
		String time = "";
		String flvid = "";
		String vv_type = "";
		String vv_from = "";
		String[] idPair = { time, flvid };

		if (cursor != null && cursor.moveToFirst()) {
			if (!cursor.isNull(0))
				time = cursor.getString(0);
			if (!cursor.isNull(1))
				flvid = cursor.getString(1);
			if (!cursor.isNull(2))
				vv_type = cursor.getString(2);
			if (!cursor.isNull(3))
				vv_from = cursor.getString(3);

		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}

		if (!"".equals(time) && !"".equals(flvid)) {
			idPair = new String[] { time, flvid, vv_type, vv_from };
		}
		return idPair;
	}

	/**
	 * A record with an empty flvid is dropped. The insert time is the key removeId later deletes
	 * by.
	 */
	public static void addRecord(Context context, String time, String flvid,
			String vv_type, String vv_from) {
		if ("".equals(flvid))
			return;

		ContentValues cv = new ContentValues();
		cv.put("insert_time", time);
		cv.put("flvid", flvid);
		cv.put("vv_type", vv_type);
		cv.put("vv_from", vv_from);
		DataHandler.put(context, "vv_table", cv);
	}

	/**
	 * Deletes every row whose insert_time equals insertTime, so two records stored with the same
	 * time are removed together.
	 */
	private static void removeId(Context context, String insertTime) {
		if ("".equals(insertTime))
			return;
		DataHandler.delete(context, "vv_table", "insert_time" + "=?",
				new String[] { insertTime });
	}

	/**
	 * Each call sets both flags and starts a thread that handles stored records one at a time
	 * until mFlag turns false.
	 */
	public void work(final Context context) {
		mFlag = true;
		mPostNext = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (mFlag) {
					if (mPostNext) {
						// The row taken here is deleted inside addSingleVV before sending, and a
						// failing send writes it back.
						String[] idPair = popIdPair(context);
						String time = idPair[0];
						String flvid = idPair[1];
						String vv_type = "";
						String vv_from = "";
						// Only a four-field result carries type and origin. The two-field {"", ""}
						// result means the table is empty, which ends the loop.
						if(idPair.length == 4){
							vv_type = idPair[2];
							vv_from = idPair[3];
						}
						
						if ("".equals(time) || "".equals(flvid)) {
							mFlag = false;
							continue;
						}

						// Cleared before sending, so the loop waits until this report's callback
						// sets it again.
						mPostNext = false;
						addSingleVV(context, time, flvid, vv_type, vv_from);
					}
				}// while loop end
			}
		}).start();
	}

	/**
	 * When the current PathInfo is for this flvid, its cid and text_id are used directly and no
	 * video info is fetched or cached. Otherwise the view goes through addSingleVV with the
	 * current time as its record key. A matching PathInfo with an empty text_id reports nothing
	 * and stores nothing.
	 */
	public static void add2VVStatistics(Context context, String flvid, String videoPath, String vv_type, String vv_from) {
		VideoPathManager.PathInfo pathInfo = VideoPathManager.getInstance()
				.getPathInfo();
		if (pathInfo == null || !pathInfo.vid.equals(flvid)) {
			addSingleVV(context, System.currentTimeMillis() + "", flvid, vv_type, vv_from);
		} else {
			try {
				if (pathInfo.text_id == null || "".equals(pathInfo.text_id))
					return;
				String watchUrl = getWatchUrl(flvid, pathInfo.text_id);
				postStatistic(context, pathInfo.cid, watchUrl,
						System.currentTimeMillis() + "", flvid, videoPath, vv_type, vv_from);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Goes through addSingleVV, which uses cached video info when it is under an hour old.
	 */
	public static void add2VVStatistics(Context context, String flvid, String vv_type, String vv_from) {
		addSingleVV(context, System.currentTimeMillis() + "", flvid, vv_type, vv_from);		
	}

	/**
	 * Returns false when result56 is the sentinel JSONAjaxCallback puts in for a missing response,
	 * or is -404, -400 or -1. Any other value, including an absent result56, counts as usable. A
	 * null json throws.
	 */
	private static boolean checkData(Object json) {
		JSONObject jsonObject = (JSONObject) json;
		if (jsonObject.optString("result56")
				.equals("-2147483648")) {
			// 没有收到响应
			return false;
		} else if (jsonObject.optString("result56").equals(
				"-404")
				|| jsonObject.optString("result56").equals(
						"-400")) {
			return false;
		} else if (jsonObject.optString("result56").equals(
				"-1")) {
			return false;
		}
		return true;
	}

	/**
	 * Handles cached info the same way the fetch callback in addSingleVV handles fresh info, but
	 * without writing the cache again.
	 */
	private static void onAddVVParse(Context context, String time, String flvid, String vv_type, String vv_from, Object json) {
		JSONObject jsonObject = (JSONObject) json;
		if (!checkData(json)) {
			// 即使有问题 也保存起来
			addRecord(context, time, flvid, vv_type, vv_from);
			mFlag = false;
			return;
		}

		JSONObject jsonInfo = jsonObject.optJSONObject("info");
		String vid = jsonInfo.optString("vid");
		String cid = jsonInfo.optString("cid");
		String textid = jsonInfo.optString("textid");
		
		JSONArray array = jsonInfo.optJSONArray("rfiles");
		String videoPath = getVideoPath(context, array);



		try {
			String watchUrl = getWatchUrl(vid, textid);
			postStatistic(context, cid, watchUrl, time, flvid, videoPath, vv_type , vv_from);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored row for timeRecord is deleted first, so later failures must call addRecord to
	 * keep the view. The failure branches below and in postStatistic do this.
	 */
	private static void addSingleVV(final Context context, final String timeRecord, final String flvid, final String vv_type, final String vv_from){
		removeId(context, timeRecord);

		// rand lies in 0..999999 and time is in seconds. Both go into the signed string and into
		// the query, next to the signature t.
		long rand = (long) (Math.random() * 1000000) % 1000000;
		long time = System.currentTimeMillis() / 1000;
		// 签名: 密钥 + 随机数 + 请求路径 + 时间戳 的 MD5
		String token = "YOUR_SIGNATURE_KEY" + rand + "/sdk/" + flvid + "/" + time;
		token = WoleApiTools.getMD5Str(token);
		// The URL without the signed query is the cache key, so every request for one flvid shares
		// one cache entry even though r and ts differ.
		final String url = "http://vxml.56.com/sdk/" + flvid;
		String urlParams = String.format("/?src=xiaomi&v=3&r=%d&ts=%d&t=%s", rand, time, token);
		String urlSecret = url + urlParams;
		JSONObject jsonObject = ResourceManager.getCachedFileBaidu(context, url);
		
		if(JsonParser.checkHasVideoInfo(jsonObject))
		{
			onAddVVParse(context, timeRecord, flvid, vv_type, vv_from, jsonObject);
		}else
		{

			// 开始去获取视频的baseUrl
			ResourceManager.getJSONObject(context, urlSecret, false, new ResourceCallback() {
						
						@Override
						public void GetResourceCallback(Object json) {
							// The fetch ran with the file cache off. Only a response that passes
							// checkData is written to the cache, under url, so a failed response
							// is never cached.
							JSONObject jsonObject = (JSONObject) json;
							if (!checkData(json)) {
								addRecord(context, timeRecord, flvid, vv_type, vv_from);
								mFlag = false;
								return;
							}
							JSONObject jsonInfo = jsonObject.optJSONObject("info");
							String vid = jsonInfo.optString("vid");
							String cid = jsonInfo.optString("cid");
							String textid = jsonInfo
									.optString("textid");

							JSONArray array = jsonInfo
									.optJSONArray("rfiles");
							ResourceManager.cacheFile(context, url, jsonObject);
							String videoPath = getVideoPath(context, array);
							
							try {
								String watchUrl = getWatchUrl(vid, textid);
								postStatistic(context, cid, watchUrl,
										timeRecord, flvid, videoPath, vv_type, vv_from);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}
	
	/**
	 * Picks the rfiles URL whose type equals the name of the last used format, or of the supported
	 * format when getLastFormat gives -1. When several match, the last one wins. When none match,
	 * the result is empty, and postStatistic then sends an empty token. A missing array counts as
	 * empty.
	 */
	private static String getVideoPath(Context context, JSONArray array){
		String videoPath = "";
		
		int currentFormat = VideoQuality.getLastFormat(context, true);
		Trace.i("VVStaticUtils"+"currentFormat:" + currentFormat);
		if (currentFormat == -1) {
			currentFormat = VideoQuality.getSupportedFormat(context);
		}

		String format = VideoQuality.getFormatName(currentFormat);
		int len = array == null ? 0 : array.length();
		for (int i = 0; i < len; i++) {
			JSONObject item = array.optJSONObject(i);
			String type = item.optString("type");
			String url = item.optString("url");
			if (type.equals(format)) {
				videoPath = url;
			}
		}
		return videoPath;
	}
	
	/**
	 * The user segment is derived from vid; for example vid "100" gives 100 % 88 + 11 = 23, so
	 * "u23". A non-numeric vid returns null, and postStatistic then sends nothing and keeps the
	 * record.
	 */
	private static String getWatchUrl(String vid, String textid){
		try {
			return (String.format("http://www.56.com/u%s/v_%s.html",
					String.valueOf( Integer.valueOf(vid) % 88 + 11), textid));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param time:插入时间  用作唯一ID
	 * */
	private static void postStatistic(final Context context, String cid,
			String watchUrl, final String time, final String flvid, String videoPath, final String vv_type, final String vv_from)
			throws UnsupportedEncodingException {

		// Kept for a later try, like a failed report; this also ends the worker loop.
		if (watchUrl == null || "".equals(watchUrl)) {
			addRecord(context, time, flvid, vv_type, vv_from);
			mFlag = false;
			return;
		}
		
		Trace.i("adtest", "postStatistic:" + flvid);

		// The client string is inserted as-is after the final & of the query.
		String client = ClientInfo.getClientInfoVV(context, vv_type, vv_from);

		// token is the t parameter of the chosen stream URL, or empty when no stream matched.
		// getQueryParameter gives null when there is no t, and format writes that as the text
		// null.
		String token = "";
		if (!"".equals(videoPath)) {
			Uri uri = Uri.parse(videoPath);
			token = uri.getQueryParameter("t");
			Trace.i("guo", "reportvideoPath:" + videoPath);
		}

		// Only watchUrl is URL-encoded; cid, token, flvid and client go in as they are.
		String url = String
				.format("http://stat2.stat.v-56.com/stat.gif?statid=androidphone_app&site_ind_user=0&"
						+ "all_ind_user=0&isunion=0&unionid=&siteid=&alexa=0&cp=0&channelid=&cid=%s"
						+ "&pid=&r=&l=%s&t=%s&vid=%s&%s", cid,
						URLEncoder.encode(watchUrl, "utf-8"), token, flvid,
						client);

		// The stat request skips the file cache. Success needs code56 to start with 2, which
		// JSONAjaxCallback sets for a 200 or 204 response with no JSON body.
		ResourceManager.getJSONObject(context, url, false, new ResourceCallback() {
			@Override
			public void GetResourceCallback(Object result) {
				JSONObject jsonObject = (JSONObject) result;
				String code = jsonObject.optString("code56");
				// On failure the record is stored again and the loop stops. On success removeId
				// repeats the deletion done in addSingleVV. Either way mPostNext is set, so the
				// worker moves on, or sees mFlag false and ends.
				if ("".equals(code) || !code.startsWith("2")) {
					// 代表统计没有成功 需要把数据保存起来 然后标示为false 结束自动循环
					mFlag = false;
					addRecord(context, time, flvid, vv_type, vv_from);
				} else {
					removeId(context, time);
				}
				
				//一次查询完毕
				mPostNext = true;
			}
		});
	}

}
