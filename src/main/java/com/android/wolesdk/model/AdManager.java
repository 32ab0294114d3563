/*
 * Runs the pre-roll ads shown before a video, then hands the shared player over to the main video.
 * showAd first fetches a switch response that decides whether ads run. If the video's duration or
 * cid is missing, a video-info request fills them in, and then a background POST fetches the ad
 * list. The ads are queued in AdListManager and played one at a time through the same
 * IMediaPlayer. Network callbacks and the worker thread report back only by posting messages to
 * mHandler. mAdStatus goes from PREPARE to PLAY when a seek completes and to FINISH on end, error,
 * cancel or stopAd; late callbacks check for FINISH so they can't restart the ads.
 */
package com.android.wolesdk.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.android.wolesdk.resources.ResourceCallback;
import com.android.wolesdk.resources.ResourceManager;
import com.android.wolesdk.util.Constants;
import com.android.wolesdk.util.NetworkUtil;
import com.android.wolesdk.util.Trace;
import com.android.wolesdk.util.VVStatisticUtil;
import com.android.wolesdk.util.WoleApiTools;
import com.miui.videoplayer.media.AdsPlayListener;
import com.miui.videoplayer.media.IMediaPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责前贴广告的各种逻辑
 */
@SuppressWarnings("deprecation")
public class AdManager implements IMediaPlayer.OnPreparedListener,
		IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnCompletionListener,
		IMediaPlayer.OnErrorListener {
	private final static String TAG = "adtest";

	/**
	 * Both %d slots take longs: the current time in milliseconds and a random number from 0 to
	 * 999999, written back to back into the path. For example, time 1234 and rand 56 give the
	 * segment 123456, so each request URL differs.
	 */
	private final static String AD_URL = "http://mad.stat.ad-host.example/api/%d%d/api.ad_245.json";
	//是否播贴片广告开关
	private final static String AD_SWITCH_URL = "http://m.video-host.example/api/api_switch_misdk.phtml";

	/**
	 * Codes for messages posted to mHandler from worker threads, dialog buttons and player
	 * callbacks.
	 */
	private final static int MSG_AD_FETCHED = 1;
	private final static int MSG_AD_COUNTER = 2;
	private final static int MSG_AD_FINISH = 3;
	private final static int MSG_AD_CLICKED = 4;
	private final static int MSG_AD_CANCEL = 5;

	/**
	 * In the code shown, mAdStatus only ever takes these three values.
	 */
	private final static int STATUS_PREPARE = 0;
	private final static int STATUS_PLAY = 3;
	private final static int STATUS_FINISH = 4;
	
	
	private WeakReference<Context> mContext;
	private IMediaPlayer mMediaPlayer;
	private AdsPlayListener mAdPlayListener;
	private AlertDialog mNetworkAlert;
	/**
	 * Counts the ads completed in the current run. playAd sends onAdsPlayStart and onAdsDuration
	 * only while it is 0, so only for the first ad. onCompletion resets it after the last ad.
	 */
	public int AD_COMPLETE_TIMES = 0;
	/**
	 * Set from the switch response. While false, onPause and onResume do nothing and isVVReported
	 * returns false.
	 */
	private boolean mShowAd = true;
	/**
	 * Static fields, so they are shared by every instance and hold whatever the most recent switch
	 * response set.
	 */
	public static boolean CAN_DOWNLOAD = true;
	public static boolean SDK_USEABLE = true;

	private VideoBean mVideo = null;

	/**
	 * Together these flags make requestVideoInfo run at most once per instance.
	 */
	private boolean mVideoInfoFetched = false;
	private boolean mVideoInfoFetching = false;

	private View mClickButton = null;
	private AdListManager mAdListManager = null;
	public int mAdStatus = STATUS_PREPARE;

	/**
	 * Together these flags make requestAd run at most once per instance. mAdListFetched is set
	 * only when MSG_AD_FETCHED is handled.
	 */
	private boolean mAdListFetched = false;
	private boolean mAdListFetching = false;
	
	/**
	 * Guards the VV statistic so it is recorded once per instance, whether by checkAdSwitch, the
	 * first playAd or MSG_AD_FINISH.
	 */
	private boolean mIsVVReported = false;

	/**
	 * 构造函数
	 */
	public AdManager(Context context, AdsPlayListener listener,
			VideoBean video, IMediaPlayer mediaPlayer, View adButton) {
		// Held weakly so this object doesn't keep the context alive. Every later mContext.get()
		// can therefore return null.
		mContext = new WeakReference<Context>(context);
		mAdPlayListener = listener;
		mVideo = video;
		mClickButton = adButton;
		mAdListManager = new AdListManager();
		mMediaPlayer = mediaPlayer;
	}
	
	//初始化广告资源获取
	public void showAd() {
		checkAdSwitch(mContext.get());
	}

	/**
	 * Compares by video_flvid only. A null argument throws rather than returning false.
	 */
	public boolean isSameVideo(VideoBean video) {
		if (mVideo == null) {
			return false;
		}
		return video.video_flvid.equals(mVideo.video_flvid);
	}

	public boolean isAdPlayFinish() {
		if (mAdStatus == STATUS_FINISH) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * PREPARE counts as playing. A newly built manager therefore reports playing before any
	 * request has returned.
	 */
	public boolean isAdPlaying() {
		if (mAdStatus == STATUS_PLAY || mAdStatus == STATUS_PREPARE) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isVVReported() {
		if (!mShowAd) {
			return false;
		}
		return mIsVVReported;
	}

	/**
	 * Setting FINISH first makes pending video-info and ad-list callbacks return without acting.
	 */
	public void stopAd() {
		Trace.i(TAG, "stopAd:" + mVideo.video_title);
		mAdStatus = STATUS_FINISH;
		mMediaPlayer.stop();
		mHandler.removeMessages(MSG_AD_COUNTER);
	}

	public void onPause() {
		Trace.i(TAG, "onPause");
		if (!mShowAd) {
			return;
		}
		// Stores the player position in the current ad so that, when the ad is prepared again,
		// onPrepared seeks back to it.
		if (mAdStatus == STATUS_PLAY) {
			if (mAdListManager != null && mAdListManager.getCurrentAd() != null) {
				if (mMediaPlayer != null) {
					mAdListManager.getCurrentAd().playTime = mMediaPlayer
							.getCurrentPosition();
				}
			}
			if (mMediaPlayer != null) {
				mMediaPlayer.pause();
			}
		}
		mHandler.removeMessages(MSG_AD_COUNTER);
	}

	/**
	 * When the surface is ready, showAd fetches the switch again. If the ad list was already
	 * fetched, that call resumes or replays the current ad instead of fetching again.
	 */
	public void onResume(boolean isSurfaceReady) {
		if (!mShowAd) {
			return;
		}
		if (isSurfaceReady) {
			showAd();
		}
		// Clears any queued counter tick before posting a new one, so only one 1-second loop runs.
		mHandler.removeMessages(MSG_AD_CLICKED);
		mHandler.removeMessages(MSG_AD_COUNTER);
		mHandler.sendEmptyMessage(MSG_AD_COUNTER);
	}
	
	
	/**
	 * 检查开关状态
	 */
	private void checkAdSwitch(final Context context) {
		// On every failure path below, ads are turned off and video info is requested with hasAd
		// false, so the main video's path still gets stored and played.
		ResourceManager.getJSONObject(context, AD_SWITCH_URL, false, new ResourceCallback() {
			@Override
			public void GetResourceCallback(Object response) {
				if(response==null){
					mShowAd=false;	
					requestVideoInfo(false);
					return;
				}
				JSONObject json = (JSONObject)response;
				int result= json.optInt("result56");
				if(result==Integer.MIN_VALUE){
					mShowAd=false;
					requestVideoInfo(false);
					return;
				}
				JSONObject json_data=json.optJSONObject("data");
				if(json_data==null){
					mShowAd=false;
					requestVideoInfo(false);
					return;
				}
				String adSwitch=json_data.optString("ad_switch");
				String downloadSwitch=json_data.optString("download_switch");
				String sdkSwitch=json_data.optString("sdk_switch");
				if(adSwitch==null){
					mShowAd=false;
					requestVideoInfo(false);
					return;
				}
				// Only the exact text "1" turns ads on; any other value turns them off.
				mShowAd = adSwitch.equals("1");
				SDK_USEABLE = sdkSwitch.equals("1");
				// With the SDK switch off, the method returns here, before CAN_DOWNLOAD is
				// updated.
				if(!SDK_USEABLE ){
					requestVideoInfo(false);
					return;
				}
				if(mShowAd){
					if (!mAdListFetched) {
						// Video info is fetched only when duration or cid is still 0; otherwise
						// the ad request goes out at once.
						if (!mVideoInfoFetched && (mVideo.video_duration == 0 || mVideo.video_cid == 0)) {
							requestVideoInfo(true);
						} else {
							mVideoInfoFetched = true;
							requestAd();
						}
					} else {
						// The ad list is already here, so playback resumes from PLAY or the
						// current ad restarts from PREPARE. In FINISH nothing happens.
						Trace.i(TAG, "ad list already request,"+mAdStatus);
						if (mAdStatus == STATUS_PLAY) {
							 mMediaPlayer.start();
						} else if (mAdStatus == STATUS_PREPARE) {
							playAd();
						}
					}
				}else{
					//请求视频信息
					requestVideoInfo(false);
					// With ads off, the VV statistic is recorded here because playAd will never
					// run.
					mIsVVReported = true;
					VVStatisticUtil.add2VVStatistics(mContext.get(),mVideo.video_flvid, Constants.VV_TYPE_ONLINE, Constants.VV_FROM_DEFAULT);
				}
				
				CAN_DOWNLOAD = downloadSwitch.equals("1");
			}
		});
	}
	
	/**
	 * 网络请求视频信息
	 */
	private void requestVideoInfo(final boolean hasAd) {
		Trace.i(TAG, "requestVideoInfo");
		if (mVideoInfoFetching || mVideoInfoFetched) {
			return;
		}
		mVideoInfoFetching = true;
		// rand is in 0 to 999999 and time is in seconds. Both go into the token with the flvid,
		// and also into r and ts, so the MD5 sent as t is computed over the same values.
		long rand = ((long) (Math.random() * 1000000)) % 1000000;
		long time = System.currentTimeMillis() / 1000;
		String token = "TOKEN_SECRET_PLACEHOLDER" + rand + "/sdk/"
				+ mVideo.video_flvid + "/" + time;

		final String url = "http://vxml.56.com/sdk/" + mVideo.video_flvid;
		String urlParams = "/?src=xiaomi&v=3&r=" + rand + "&ts=" + time + "&t="
				+ WoleApiTools.getMD5Str(token);
		String urlSecret = url + urlParams;
		ResourceManager.getJSONObject(mContext.get(), urlSecret, false,
				new ResourceCallback() {
					public void GetResourceCallback(Object response) {
						// Marked fetched even when the response is null, so the request is never
						// retried.
						mVideoInfoFetched = true;
						if (mAdStatus == STATUS_FINISH) {
							return;
						}
						boolean success = false;
						if (response != null) {
							JSONObject feedJson = (JSONObject) response;
							// 更新缓存中的视频地址
							VideoPathManager.getInstance().setVideoPath(
									mContext.get(), feedJson);
							// Without ads, storing the video path is all that is needed; FINISH
							// then loads the main video.
							if (!hasAd) {
								mHandler.sendEmptyMessage(MSG_AD_FINISH);
								return;
							}
							JSONObject json_video = feedJson
									.optJSONObject("info");
							if (json_video != null) {
								// 更新视频信息
								mVideo.video_duration = json_video
										.optInt("duration");
								mVideo.video_cid = json_video.optInt("cid");
								mVideo.video_tags = json_video.optString("tags");
								mVideo.video_userid = json_video
										.optString("user_id");
								mVideo.video_opera_id = json_video
										.optString("opera_id");
								// 缓存数据
								ResourceManager.cacheFile(mContext.get(), url,
										feedJson);
								success = true;
								requestAd();
							}
						}
						// A null response or a missing info object ends the ad stage, so the main
						// video plays instead.
						if (!success) {
							mHandler.sendEmptyMessage(MSG_AD_FINISH);
						}
					}
				});
	}

	/**
	 * 网络请求广告
	 */
	private void requestAd() {
		if (mAdListFetching || mAdListFetched) {
			return;
		}
		mAdListFetching = true;
		Trace.i(TAG, "request ad list:" + mVideo.video_title);

		// Inserts three JSON strings into the template as they are. A null from getParamForVideo
		// becomes the text null.
		final String params = String.format(
				"{\"video_info\":%s,\"client_info\":%s,\"user_info\":%s}",
				getParamForVideo(mContext.get(), mVideo),
				ClientInfo.getAdClientInfo(mContext.get()),
				getParamForUserInfo(mContext.get()));
		Trace.i(TAG, "requestAd params:" + params);

		final HashMap<String, String> finalParams = new HashMap<String, String>();
		finalParams.put("json", params);
		// The POST runs on its own thread. Its outcome reaches the UI only through mHandler
		// messages.
		new Thread() {
			@SuppressLint("DefaultLocale") public void run() {
				try {
					long rand = ((long) (Math.random() * 1000000)) % 1000000;
					String adUrl = String.format(AD_URL,
							System.currentTimeMillis(), rand);
					Trace.i(TAG,
							"ad url:" + System.currentTimeMillis() + " rand="
									+ rand + adUrl);
					// Connect and read timeouts are 10000 ms each. An IOException is caught below
					// and ends the ad stage.
					String adJson = NetworkUtil.doPost(mContext.get(), adUrl,
							finalParams, 10 * 1000, 10 * 1000, false);
					Trace.i(TAG, "adlist fetched:" + mVideo.video_title+" adstatus:"+ mAdStatus + 
							"ad list:" + adJson);
					if (mAdStatus == STATUS_FINISH) {
						return;
					}
					if (adJson != null) {
						// initAdListManager fills the queue on this worker thread before
						// MSG_AD_FETCHED is posted.
						boolean isAdListInit = initAdListManager(adJson);
						if (!isAdListInit) {
							mHandler.sendEmptyMessage(MSG_AD_FINISH);
						} else {
							mHandler.sendEmptyMessage(MSG_AD_FETCHED);
						}
					} else {
						Trace.i(TAG, "adJson result error");
						mHandler.sendEmptyMessage(MSG_AD_FINISH);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Trace.i(TAG, "ad request:" + e.getMessage());
					mHandler.sendEmptyMessage(MSG_AD_FINISH);
				}
			}
		}.start();
	}

	/**
	 * 获取当前广告并且播放
	 */
	private void playAd() {
		// Each ad starts in PREPARE with the counter stopped; onSeekComplete later switches to
		// PLAY and restarts the counter.
		mAdStatus = STATUS_PREPARE;
		mHandler.removeMessages(MSG_AD_COUNTER);
		final Ad ad = mAdListManager.getCurrentAd();
		if (ad == null) {
			return;
		}
		Trace.i(TAG,
				"playAd Url:" + ad.play_url + "  " + mVideo.video_title);
		// The click button is shown only for ads that have a non-blank click URL.
		if (ad.clickurl == null || ad.clickurl.trim().length() == 0) {
			mClickButton.setVisibility(View.INVISIBLE);
		} else {
			mClickButton.setVisibility(View.VISIBLE);
		}
		// A file downloaded earlier is preferred over streaming play_url.
		String localAdFilePath = AdDownloader.getInstance(mContext.get())
				.getLocalAdFilePath(ad.play_url);
		if (localAdFilePath != null) {
			Trace.i(TAG, "local ad file:" + localAdFilePath);
			// Only the first source set through this path records the VV statistic; later ads use
			// the path without it.
			if(mIsVVReported){
				setDataSrcWithoutVV(localAdFilePath);
			}else{
				mIsVVReported = true;
				setDataSrc(localAdFilePath,Constants.VV_TYPE_ONLINE,Constants.VV_FROM_DEFAULT);
			}
		} else {
			Trace.i(TAG, "net ad");
			if(mIsVVReported){
				setDataSrcWithoutVV(ad.play_url);
			}else{
				mIsVVReported = true;
				setDataSrc(ad.play_url,Constants.VV_TYPE_ONLINE,Constants.VV_FROM_DEFAULT);
			}
		}
		// setDataSrcWithoutVV sets FINISH when the source fails. In that case no prepare or
		// network dialog is started.
		if (mAdStatus != STATUS_FINISH) {
			checkNetWork(mContext.get());
		}
		// Start and total-duration callbacks go out only for the first ad of a run.
		if (AD_COMPLETE_TIMES == 0) {
			if (mAdPlayListener != null) {
				mAdPlayListener.onAdsPlayStart();
				mAdPlayListener.onAdsDuration(mAdListManager.preAdTotalTime);
			}
		}
	}
	
	public void setDataSrc(String videoPath,String vv_type,String vv_from){
		VVStatisticUtil.add2VVStatistics(mContext.get(), mVideo.video_flvid, vv_type, vv_from);
		setDataSrcWithoutVV(videoPath);
	}

	/**
	 * Resets the player and registers this object for prepare, seek, completion and error
	 * callbacks before each new source.
	 */
	public void setDataSrcWithoutVV(String videoPath){
		mMediaPlayer.reset();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		try {
			mMediaPlayer.setDataSource(videoPath);
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable source ends the ads as a player error does.
			mAdStatus = STATUS_FINISH;
			onVideoError(0, 0);
		}
	}
	
	/**
	 * 检测网络状态,设置广告是否可以播放
	 */
	protected void checkNetWork(Context context) {
		// On Wi-Fi the player prepares at once. On cellular the user must confirm first. With any
		// other network type the ads are cancelled.
		WoleApiTools.NetType netType = WoleApiTools.getNetType(context);
		if (netType == WoleApiTools.NetType.WIFI) {
			mMediaPlayer.prepareAsync();
		} else if (netType == WoleApiTools.NetType.CELLULAR) {
			// Returns early if the dialog is already showing, so a second dialog isn't stacked on
			// it.
			if (mNetworkAlert != null) {
				if (mNetworkAlert.isShowing()) {
					return;
				}
			}
			mNetworkAlert = new AlertDialog.Builder(context)
					.setTitle("温馨提示")
					.setMessage("您确定在2G/3G网络下观看吗?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mMediaPlayer.prepareAsync();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mHandler.sendEmptyMessage(MSG_AD_CANCEL);
								}
							})
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mHandler.sendEmptyMessage(MSG_AD_CANCEL);
						}
					}).create();
			// Taps outside don't close the dialog. The back key still cancels it through the
			// OnCancelListener, which cancels the ads.
			mNetworkAlert.setCanceledOnTouchOutside(false);
			mNetworkAlert.show();
		} else {
			mHandler.sendEmptyMessage(MSG_AD_CANCEL);
		}
	}

	/**
	 * 视频信息组装
	 */
	private String getParamForVideo(Context context, VideoBean video) {
		if (video == null || context == null) {
			return null;
		}

		String tags = video.video_tags == null ? "" : video.video_tags;
		String video_title = video.video_title == null ? ""
				: video.video_title;
		String user_id = video.video_userid == null ? "" : video.video_userid;
		String opera_id = video.video_opera_id == null ? ""
				: video.video_opera_id;

		// duration and cid are ints but are written as quoted strings. For example, duration 120
		// and cid 3 give "duration":"120" and "cid":"3".
		String strJson = String
				.format("{\"vid\":\"%s\",\"tag\":\"%s\",\"title\":\"%s\",\"duration\":\"%s\",\"user_id\":\"%s\",\"cid\":\"%s\",\"opera_id\":\"%s\"}",
						video.video_flvid, tags, video_title,
						video.video_duration, user_id, video.video_cid,
						opera_id);
		return strJson;
	}

	/**
	 * 用户信息组装
	 */
	private String getParamForUserInfo(Context context) {
		// The user id is always empty, so this always returns {"user_id":""}.
		String userid = "";
		String strJson = String.format("{\"user_id\":\"%s\"}", userid);
		return strJson;
	}

	/**
	 * 解析广告列表信息
	 */
	private boolean initAdListManager(String adJson) {
		// Reads ad_list from the first array element and skips entries with a blank play_url. It
		// adds each duration to preAdTotalTime and starts one download per distinct play_url. For
		// example, two ads sharing a URL with 15 s each give two queue entries, a total of 30 and
		// one download.
		JSONArray adJsonArray = null;
		try {
			adJsonArray = new JSONArray(adJson);
			if (adJsonArray == null || adJsonArray.length() == 0) {
				return false;
			}
			JSONObject adJsonObject = adJsonArray.optJSONObject(0);
			if (adJsonObject == null) {
				return false;
			}
			JSONArray adList = adJsonObject.optJSONArray("ad_list");
			if (adList == null) {
				return false;
			}

			ArrayList<String> downloadAd = new ArrayList<String>();

			for (int i = 0; i < adList.length(); i++) {
				JSONObject tempJson = adList.optJSONObject(i);
				String vurl = tempJson.optString("play_url");
				if (vurl == null || vurl.trim().equals("")) {
					continue;
				}
				Ad ad = new Ad(adList.optJSONObject(i));
				if (!downloadAd.contains(ad.play_url)) {
					downloadAd.add(ad.play_url);
				}
				mAdListManager.addAd(ad);
				mAdListManager.preAdTotalTime += ad.duration;

			}

			for (String adUrl : downloadAd) {
				Trace.i(TAG, "down ad:" + adUrl);
				AdDownloader.getInstance(mContext.get()).download(adUrl,
						mAdDownloadListener);
			}
			Trace.i(TAG, "ad count:" + mAdListManager.preAdList.size());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Only logs. playAd checks for a local file at play time, so a download that finishes late
	 * still takes effect for later ads.
	 */
	private AdDownloader.AdDownloadListener mAdDownloadListener = new AdDownloader.AdDownloadListener() {
		@Override
		public void onAdDownloadSuccess(String play_url) {
			Trace.i(TAG, "onDownloadSuccess");
		}

		@Override
		public void onAdDownloadFailed(String play_url) {
			Trace.i(TAG, "onDownloadFailed");
		}
	};

	/**
	 * 广告管理类
	 */
	private class AdListManager {
		private ArrayList<Ad> preAdList;
		public int preAdTotalTime = 0;

		public AdListManager() {
			this.preAdList = new ArrayList<AdManager.Ad>();
		}

		/**
		 * Returns null for an empty queue; callers such as playAd return early on that.
		 */
		public Ad getCurrentAd() {
			if (preAdList == null) {
				return null;
			}
			if (preAdList.size() == 0) {
				return null;
			}
			return preAdList.get(0);
		}

		public int getAdCount() {
			return preAdList.size();
		}

		public boolean hasAd() {
			if (getAdCount() > 0) {
				return true;
			} else {
				return false;
			}
		}

		public void addAd(Ad ad) {
			preAdList.add(ad);
		}

		public Ad removeCurrentAd() {
			if (preAdList.size() > 0) {
				return preAdList.remove(0);
			} else {
				return null;
			}
		}
	}

	/**
	 * 广告类
	 */
	public class Ad {
		public int aid;
		public int duration;
		public int playTime = 0;
		public String play_url;
		public String clickurl;
		public String acs_clickurl;
		public String urlargs;
		public ArrayList<JSONObject> viewurls;
		public ArrayList<JSONObject> acs_viewurls;

		public Ad(JSONObject json) {
			aid = json.optInt("aid");
			duration = json.optInt("duration");
			play_url = json.optString("play_url");
			clickurl = json.optString("clickurl");
			acs_clickurl = json.optString("acs_clickurl");
			// Read from the key "urlagrs"; the value is appended to the acs click and view report
			// URLs.
			urlargs = json.optString("urlagrs");
			playTime = 0;
			// Each viewurl entry has a pos and a url; the list is consumed by onPlayTimeUpdate.
			JSONArray viewurl = json.optJSONArray("viewurl");
			if (viewurl != null && viewurl.length() > 0) {
				viewurls = new ArrayList<JSONObject>(2);
				for (int i = 0; i < viewurl.length(); i++) {
					JSONObject json_temp = viewurl.optJSONObject(i);
					viewurls.add(json_temp);
				}
			}

			JSONArray acs_viewurl = json.optJSONArray("acs_viewurl");
			if (acs_viewurl != null && acs_viewurl.length() > 0) {
				acs_viewurls = new ArrayList<JSONObject>(2);
				for (int i = 0; i < acs_viewurl.length(); i++) {
					JSONObject json_temp = acs_viewurl.optJSONObject(i);
					acs_viewurls.add(json_temp);
				}
			}
		}

		/**
		 * Fires every entry whose pos has been reached and removes it through the iterator, so
		 * each report is sent only once. For example, with pos 0 and 5 at playTime 3, the first
		 * fires and is removed and the second waits.
		 */
		public void onPlayTimeUpdate() {
			if (viewurls != null) {
				Iterator<JSONObject> iter = viewurls.listIterator();
				while (iter.hasNext()) {
					JSONObject object = iter.next();
					int pos = object.optInt("pos");
					if (playTime >= pos) {
						Trace.i(TAG, "report viewurl:" + object.optString("url"));
						String url = object.optString("url");
						if (url != null && url.trim().length() > 0) {
							doStatistics(url);
						}
						iter.remove();
					}
				}
			}

			if (acs_viewurls != null) {
				Iterator<JSONObject> aciter = acs_viewurls.listIterator();
				while (aciter.hasNext()) {
					JSONObject object = aciter.next();
					int pos = object.optInt("pos");
					if (playTime >= pos) {
						String acs_viewurl = object.optString("url");
						if (acs_viewurl != null && acs_viewurl.trim().length() > 0) {
							// The acsuid and urlargs are appended to the report URL as a query
							// string.
							String url = acs_viewurl + "?acsuid="
									+ ClientInfo.getAcsuid(mContext.get()) + "&"
									+ urlargs;
							Trace.i(TAG, "report acsviewurl:" + url);
							try {
								doStatistics(url);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						aciter.remove();
					}
				}
			}
		}

		/**
		 * Does nothing without an acs click URL. Otherwise it reports the click and opens the
		 * current ad's clickurl with ACTION_VIEW. MSG_AD_CLICKED follows after 300 ms and is only
		 * logged.
		 */
		public void onClick() {
			if (acs_clickurl != null && acs_clickurl.trim().length() != 0) {
				String url = acs_clickurl + "?acsuid="
						+ ClientInfo.getAcsuid(mContext.get()) + "&" + urlargs;
				Trace.i(TAG, "reportClick:" + url);
				doStatistics(url);
				if (mAdListManager.hasAd()) {
					Uri uri = Uri.parse(mAdListManager.getCurrentAd().clickurl);
					Intent adIntent = new Intent(Intent.ACTION_VIEW, uri);
					mContext.get().startActivity(adIntent);
					mHandler.sendEmptyMessageDelayed(MSG_AD_CLICKED, 300);
				}
			}
		}

		/**
		 * Each report runs on its own thread and its result is only logged.
		 */
		private void doStatistics(final String url) {
			new Thread() {
				@Override
				public void run() {
					boolean result = NetworkUtil.doGet(url);
					Trace.i(TAG, "doStatistics:" + url + "  result:" + result);
				}
			}.start();
		}

	}

	/**
	 * Clicks in the last second are ignored. For example, duration 15000 and position 14200 leave
	 * 800 ms, which is at most 1000, so the click returns here.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(mClickButton)) {
				Trace.d("mMediaPlayer.getDuration():"+mMediaPlayer.getDuration());
				Trace.d("mMediaPlayer.getCurrentPosition():"+mMediaPlayer.getCurrentPosition());
				if (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() <= 1000) {
					Trace.d("mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition():"+
							(mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition()));
					return;
				}

				// Playback and the counter stop before the click opens another activity; onResume
				// restarts them.
				mMediaPlayer.pause();
				mHandler.removeMessages(MSG_AD_COUNTER);
				mAdListManager.getCurrentAd().onClick();
			}
		}
	};

	/**
	 * Built with the default constructor, so messages run on the looper of the thread that created
	 * this object.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AD_FETCHED:
				mAdListFetched = true;
				if (!mAdListManager.hasAd()) {
					mHandler.sendEmptyMessage(MSG_AD_FINISH);
				} else {
					setAdClickListener();
					playAd();
				}
				break;
			// Ticks every 1000 ms. playTime is the position in seconds, and the remaining time
			// sent is preAdTotalTime minus playTime, for example 30 − 7 = 23. Ticks stop once
			// playTime reaches the ad's duration.
			case MSG_AD_COUNTER:
				if (mAdListManager.hasAd()) {
					Ad ad = mAdListManager.getCurrentAd();
					ad.playTime = mMediaPlayer.getCurrentPosition() / 1000;
					ad.onPlayTimeUpdate();
					if (mAdPlayListener != null) {
						mAdPlayListener.onAdsTimeUpdate(mAdListManager.preAdTotalTime - ad.playTime);
					}
					if (ad.playTime < ad.duration) {
						mHandler.sendEmptyMessageDelayed(MSG_AD_COUNTER, 1000);
					}
				}
				break;
			// Records the VV statistic if not yet done. The player is reset and the end reported
			// only when a listener exists; then the main video is set and prepared.
			case MSG_AD_FINISH:
				mAdStatus = STATUS_FINISH;
				if (!mIsVVReported) {
					VVStatisticUtil.add2VVStatistics(mContext.get(), mVideo.video_flvid,
							Constants.VV_TYPE_ONLINE,Constants.VV_FROM_DEFAULT);
					mIsVVReported = true;
				}
				if (mAdPlayListener != null) {
					mMediaPlayer.reset();
					mAdPlayListener.onAdsPlayEnd();
				}
				setVideoSourceAndPrepare();
				break;
			case MSG_AD_CLICKED:
				Trace.i(TAG,"MSG_AD_CLICKED");
				break;
			// Unlike FINISH, cancelling doesn't load the main video.
			case MSG_AD_CANCEL:
				mAdStatus = STATUS_FINISH;
				if (mAdPlayListener != null) {
					mAdPlayListener.onAdsPlayEnd();
				}
				break;
			}

		}

	};

	/**
	 * Uses the path stored by VideoPathManager. Failures are only printed.
	 */
	private void setVideoSourceAndPrepare() {
		try {
			mMediaPlayer.setDataSource(VideoPathManager.getInstance().getCurrentVideoPath());
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startCounter() {
		mHandler.removeMessages(MSG_AD_COUNTER);
		mHandler.sendEmptyMessage(MSG_AD_COUNTER);
	}

	/**
	 * Removing a pending FINISH first merges repeated errors into one FINISH.
	 */
	private void onVideoError(int what, int extra) {
		mHandler.removeMessages(MSG_AD_FINISH);
		mHandler.sendEmptyMessage(MSG_AD_FINISH);
	}

	/**
	 * After FINISH the prepared source is the main video, so it starts directly. Otherwise the
	 * player seeks to the saved ad position, and onSeekComplete starts playback.
	 */
	@Override
	public void onPrepared(IMediaPlayer mp) {
		Trace.i(TAG, "ad prepared:" + mVideo.video_title);
		if (mAdStatus == STATUS_FINISH) {
			Trace.i(TAG, "mAdStatus == STATUS_FINISH");
			mMediaPlayer.start();
		} else if (mAdListManager.hasAd()) {
			int time = mAdListManager.getCurrentAd().playTime;
			Trace.i(TAG, "seek time:" + time);
			mMediaPlayer.seekTo(time);
		} else {
			Trace.e(TAG, "no ad:" + mAdListManager.getAdCount());
			mHandler.sendEmptyMessage(MSG_AD_FINISH);
		}
	}

	/**
	 * The only place that sets PLAY and starts the counter.
	 */
	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		mAdStatus = STATUS_PLAY;
		mMediaPlayer.start();
		startCounter();
	}

	private void setAdClickListener() {
		mClickButton.setOnClickListener(mClickListener);
	}

	/**
	 * Removes the finished ad. If more remain, its duration is subtracted and the next ad plays;
	 * for example, durations 15 and 10 give a total of 25, then 10. Otherwise the ad stage ends
	 * with 0 remaining.
	 */
	@Override
	public void onCompletion(IMediaPlayer mp) {
		AD_COMPLETE_TIMES++;
		Ad lastAd = mAdListManager.removeCurrentAd();
		if (lastAd != null && mAdListManager.hasAd()) {
			mAdListManager.preAdTotalTime -= lastAd.duration;
			playAd();
		} else {
			mHandler.removeMessages(MSG_AD_COUNTER);
			mHandler.sendEmptyMessage(MSG_AD_FINISH);
			if (mAdPlayListener != null) {
				mAdPlayListener.onAdsTimeUpdate(0);
			}
			AD_COMPLETE_TIMES = 0;
		}
	}

	/**
	 * Returning true marks the error as handled after FINISH has been posted.
	 */
	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		onVideoError(what, extra);
		return true;
	}
}
