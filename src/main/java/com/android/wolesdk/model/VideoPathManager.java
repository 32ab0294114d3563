/*
 * Resolves the playable stream URL for a video and reports it through VideoPathCallback.
 * getVideoPath(Context, VideoBean) resets per-video state, then uses a cached JSON response or
 * requests a signed one. Each parsing path checks the response with checkData, stores ids in
 * PathInfo, fills the quality slots with getMP4VideoPath and lets setVideoPath choose one.
 * setVideoPath starts from the device's and the server's preferred quality and falls back to lower
 * qualities when a slot is empty. It may resolve an HLS redirect before reporting. All state lives
 * in one shared instance, so a new request overwrites the previous video's slots and flags.
 */
package com.android.wolesdk.model;

import android.content.Context;

import com.android.wolesdk.resources.JSONAjaxCallback;
import com.android.wolesdk.resources.ResourceCallback;
import com.android.wolesdk.resources.ResourceManager;
import com.android.wolesdk.util.JsonParser;
import com.android.wolesdk.util.Trace;
import com.android.wolesdk.util.WoleApiTools;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPathManager {
	
	private static VideoPathManager mInstance;
	
	private VideoPathCallback mVideoPathCallback;
	
	/**
	 * After each reset it holds VIDEO_QUALITY_CATEGORY entries, indexed by the VideoQuality
	 * constants from 0 (wvga) to 3 (qqvga); an empty string marks a quality the response did not
	 * offer.
	 */
	private LinkedList<String> mVideoPathList;
	
	/**
	 * Latest network request; resetPathList calls cancelTask on it whenever a new video starts.
	 */
	private JSONAjaxCallback mTask;
	
	private int mVideoDuration = 0;
	
	/**
	 * Index of the quality last reported through onPathSuccess; starts at the lowest quality.
	 */
	private int mVideoQuality = VideoQuality.VIDEO_QQVGA_INDEX;
	
    /**
     * Number of slots; getMP4VideoPath writes slots 0 to 3, so this must match the four
     * VideoQuality indexes.
     */
    public int VIDEO_QUALITY_CATEGORY = 4;
    
    private PathInfo mPathInfo;
    
    /**
     * Preferred format name from the last parsed response; resetPathList leaves it unchanged.
     */
    private String prefer;
    
    /**
     * Set only on the VideoBean request path; the other entry points report whichever id was set
     * last.
     */
    private String mFlvid;
    
	//是否已点赞
	private boolean mPraised = false;
	
	//是否已收藏
	private boolean mCollected = false;
	
	//当前使用的视频地址
	private String mCurrentVideoPath = "";
	
	//视频来源
	private boolean mFromOutSide = false;
	
	//视频来源：分享，小米..
	private String mFromSource = "default";
	
	private VideoPathManager(){
		mVideoPathList = new LinkedList<String>();
		mPathInfo = new PathInfo();
		resetPathList();
	}
	
	public static VideoPathManager getInstance(){
		if(mInstance == null){
			mInstance = new VideoPathManager();
		}
		return mInstance;
	}
	
	public void clear(){
		// Resets first so any pending request is cancelled, then drops the instance so the next
		// getInstance builds a fresh one; the nulled list is why getRedirect checks it.
		resetPathList();
		mVideoPathList=null;
		mPathInfo=null;
		mInstance=null;
	}
	
	public LinkedList<String> getVideoPathList(){
		return mVideoPathList;
	}
	
	public PathInfo getPathInfo(){
		return mPathInfo;
	}
	
	/**
	 * Out-of-range indexes, including -1 from VideoQuality.getFormatIndex, yield an empty string
	 * instead of throwing.
	 */
	public String getVideoPath(int index){
		String videoPath = "";
		if(index >= 0 && index < VIDEO_QUALITY_CATEGORY){
			videoPath = mVideoPathList.get(index);
		}
		return videoPath;
	}
	
	/**
	 * 解析视频信息
	 */
	public void onVideoParse(Context context, Object object){
		// Parses an already fetched response, such as the cached one; unlike setVideoPath(Context,
		// JSONObject) it does not reset, so the caller must have reset the slots.
		JSONObject result = (JSONObject) object;
		if(checkData(result)){
			JSONObject jsonObject = result.optJSONObject("info");
			String vid = jsonObject.optString("vid");
			String cid = jsonObject.optString("cid");
			String textId = jsonObject.optString("textid");
			String download = jsonObject.optString("m_download","y");
			prefer = jsonObject.optString("prefer");
			if(mPathInfo != null){
				mPathInfo.setPathInfo(vid, textId, cid, download);
			}
			JSONArray array = jsonObject.optJSONArray("rfiles");
			getMP4VideoPath(array);
			setVideoPath(context);
		}else{
			if(mVideoPathCallback != null){
				mVideoPathCallback.onPathError();
			}
		}
	}
	
	public void setVideoPath(Context context, JSONObject object){
		// Resetting first keeps slots from a previous video out of this one.
		resetPathList();
		if(checkData(object)){
			JSONObject jsonObject = object.optJSONObject("info");
			String vid = jsonObject.optString("vid");
			String cid = jsonObject.optString("cid");
			String textId = jsonObject.optString("textid");
			String download = jsonObject.optString("m_download","y");
			prefer = jsonObject.optString("prefer");
			if(mPathInfo != null){
				mPathInfo.setPathInfo(vid, textId, cid, download);
			}
			JSONArray array = jsonObject.optJSONArray("rfiles");
			getMP4VideoPath(array);
			setVideoPath(context);
		}else{
			if(mVideoPathCallback != null){
				mVideoPathCallback.onPathError();
			}
		}
	}
	
	public void getVideoPath(final Context context, VideoBean videoBean){
		resetPathList();
		mFlvid = videoBean.video_flvid;
		// The signature t is the MD5 of the client key, the random r (0 to 999999), the path and
		// the time ts in seconds. Example: flvid abc, r 42, ts 1000 hash the key followed by
		// 42/sdk/abc/1000.
		long random = (long)(Math.random() * 1000000) % 1000000;
		final long rt = System.currentTimeMillis() / 1000;
		final String clientKey = "CLIENT_KEY_PLACEHOLDER";
		String reqString = clientKey + random + "/sdk/" + videoBean.video_flvid + "/" + rt;
		final String url = "http://vxml.56.com/sdk/" + videoBean.video_flvid;
		String params = String.format("/?src=xiaomi&v=3&r=%d&ts=%d&t=%s", random, rt,WoleApiTools.getMD5Str(reqString));
		final String requestUrl = url + params;
		// The cache is keyed by the unsigned URL, because the signed query changes on every call;
		// only responses passing checkData are cached.
		JSONObject o = ResourceManager.getCachedFileBaidu(context, url);
		if(JsonParser.checkHasVideoInfo(o)){
			onVideoParse(context,o);
			return;
		}
		mTask = ResourceManager.getJSONObject(context, requestUrl, false, new ResourceCallback() {
			
			@Override
			public void GetResourceCallback(Object object) {
				JSONObject result = (JSONObject) object;
				if(checkData(result)){
					JSONObject jsonObject = result.optJSONObject("info");
					String vid = jsonObject.optString("vid");
					String cid = jsonObject.optString("cid");
					String textId = jsonObject.optString("textid");
					String download = jsonObject.optString("m_download","y");
					prefer = jsonObject.optString("prefer");
					ResourceManager.cacheFile(context, url, result);
					if(mPathInfo != null){
						mPathInfo.setPathInfo(vid, textId, cid, download);
					}
					JSONArray array = jsonObject.optJSONArray("rfiles");
					getMP4VideoPath(array);
					setVideoPath(context);
				}else{
					if(mVideoPathCallback != null){
						mVideoPathCallback.onPathError();
					}
				}
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	private void getRedirect(Context context,final int index,String videoPath){
		AQuery aq = new AQuery(context);
		aq.ajax(videoPath,File.class,new AjaxCallback<File>(){
    		@Override
    		public void callback(String url, File file, AjaxStatus status) {
    			if(status != null && mVideoPathList != null){
    				String redirect = status.getRedirect();
    				mVideoPathList.set(index, redirect);
    				setCurrentVideoPath(redirect);
    				if(mVideoPathCallback != null){
    					mVideoPathCallback.onPathSuccess(redirect,index,mFlvid);
    				}
    				setVideoQuality(index);
    			}
    		}
    	});
	}
	
	private void getMP4VideoPath(JSONArray array){
		int videoDuration = 0;
		int length = array == null ? 0 : array.length();
		for(int i=0;i<length;i++){
			JSONObject object = array.optJSONObject(i);
			String type = object.optString("type");
			String url = object.optString("url");
			int videoTime = object.optInt("totaltime", 0);
			// The last entry with a positive totaltime wins: entries with 0, 120, 0 give 120; a
			// null array gives 0.
			if(videoTime > 0){
				videoDuration = videoTime;
			}
			if(mVideoPathList != null){
				// Types other than the four known names, including the m_ HLS names, are ignored;
				// a repeated type keeps its last URL.
				if(type.equals(VideoQuality.VIDEO_PATH_QVGA)){
					mVideoPathList.set(VideoQuality.VIDEO_QVGA_INDEX, url);
				}else if(type.equals(VideoQuality.VIDEO_PATH_QQVGA)){
					mVideoPathList.set(VideoQuality.VIDEO_QQVGA_INDEX, url);
				}else if(type.equals(VideoQuality.VIDEO_PATH_VGA)){
					mVideoPathList.set(VideoQuality.VIDEO_VGA_INDEX, url);
				}else if(type.equals(VideoQuality.VIDEO_PATH_WVGA)){
					mVideoPathList.set(VideoQuality.VIDEO_WVGA_INDEX, url);
				}
			}
		}
		// The duration is stored only when a callback is registered, so getVideoDuration otherwise
		// stays 0.
		if(mVideoPathCallback != null){
			mVideoPathCallback.onVideoDuration(videoDuration);
			setVideoDuration(videoDuration);
		}
	}
	
	private void setVideoPath(Context context){
		// Higher indexes mean lower quality, so taking the larger of the device and preferred
		// indexes picks the lower one. Example: device 1 (vga) and prefer "qvga" (2) start at 2.
		int supportFormat = VideoQuality.getSupportedFormat(context);
		if(prefer != null){
			int index = VideoQuality.getFormatIndex(prefer);
			if(index != -1 && index > supportFormat){
				supportFormat = index;
			}
		}
		
		// 当前清晰度地址为空时，依次尝试更低的清晰度
		String videoPath = mVideoPathList.get(supportFormat);
		// Example: slots ["", "", "", url] starting at 1 step to 2, then to 3, and stop with url;
		// an empty last slot ends in onPathError.
		while(("").equals(videoPath) && supportFormat >= 0 && supportFormat < VIDEO_QUALITY_CATEGORY - 1){
			supportFormat ++;
			videoPath = mVideoPathList.get(supportFormat);
		}
		Trace.i("supportFormat:" + supportFormat);
		Trace.i("videoPath:" + videoPath);
		// The chosen format is saved even when no URL is found.
		VideoQuality.setLastFormat(context, supportFormat);
		if(videoPath != null && !("").equals(videoPath)){
			if(videoPath.contains(".r.") && videoPath.contains("m3u8")){//判断是否含有.r.纯qvga地址
				// getRedirect reports success itself, so nothing is reported here.
				getRedirect(context,supportFormat,videoPath);
				return;
			}
			setCurrentVideoPath(videoPath);
			if(mVideoPathCallback != null){
				mVideoPathCallback.onPathSuccess(videoPath, supportFormat,mFlvid);
			}
			setVideoQuality(supportFormat);
		}else{
			if(mVideoPathCallback != null){
				mVideoPathCallback.onPathError();
			}
		}
	}
	
	private void resetPathList(){
		// Only per-response data is cleared; prefer, quality, current path, flvid and the source
		// fields keep their values.
		if(mVideoPathList != null){
			mVideoPathList.clear();
			for(int i=0;i<VIDEO_QUALITY_CATEGORY;i++){
				mVideoPathList.add("");
			}
		}
		if(mPathInfo != null){
			mPathInfo.setPathInfo("", "", "", "");
		}
		setVideoDuration(0);
		setPraised(false);
		setCollected(false);
		if(mTask != null){
			mTask.cancelTask();
		}
	}
	
	public void setVideoPathCallback(VideoPathCallback callback){
		mVideoPathCallback = callback;
	}
	
	public VideoPathCallback getVideoPathCallback(){
		return mVideoPathCallback;
	}
	
	/**
	 * A result56 of -2147483648 means a network error, and a missing info object means a path
	 * error. Callers add their own onPathError on false, so listeners may get onNetworkError then
	 * onPathError, or onPathError twice.
	 */
	protected boolean checkData(JSONObject result){
		boolean success = true;
		String catchErrorString = result.optString("result56");
		if (catchErrorString.equals("-2147483648")) {
			success = false;
			if(mVideoPathCallback != null){
				mVideoPathCallback.onNetworkError();
			}
		}else{
			JSONObject jsonOb = result.optJSONObject("info");
			if (null == jsonOb) {
				success = false;
				if(mVideoPathCallback != null){
					mVideoPathCallback.onPathError();
				}
			} 
		}
		return success;
	}
	
	public void setPraised(boolean bool){
		mPraised = bool;
	}
	
	public boolean isPraised(){
		return mPraised;
	}
	
	public void setCurrentVideoPath(String path){
		mCurrentVideoPath = path;
	}
	
	public String getCurrentVideoPath(){
		return mCurrentVideoPath;
	}
	
	public void setCollected(boolean collected) {
		mCollected = collected;
	}

	public boolean isCollected() {
		return mCollected;
	}

	public boolean isFromOutSide() {
		return mFromOutSide;
	}

	public void setFromOutSide(boolean mFromOutSide) {
		this.mFromOutSide = mFromOutSide;
	}

	public String getFromSource() {
		return mFromSource;
	}

	public void setFromSource(String mFromSource) {
		this.mFromSource = mFromSource;
	}

	/**
	 * @return 视频总时长
	 */
	public int getVideoDuration() {
		return mVideoDuration;
	}

	/**
	 * @param videoDuration 视频总时长
	 */
	public void setVideoDuration(int videoDuration) {
		mVideoDuration = videoDuration;
	}

	public void setVideoQuality(int videoQuality) {
		this.mVideoQuality = videoQuality;
	}

	public int getVideoQuality() {
		return mVideoQuality;
	}

	public interface VideoPathCallback{
		public void onPathSuccess(String path,int quality,String flvid);
		public void onNetworkError();
		public void onPathError();
		public void onVideoDuration(int duration);
	}
	
	 /**
	  * Inner class holding the vid, textid, cid and m_download values of the last response;
	  * blanked on every reset.
	  */
	 public class PathInfo{
		 public String vid = "";
		 public String text_id = "";
		 public String cid = "";
		 public String download = "";
		 
		 public void setPathInfo(String vid,String text_id,String cid,String download){
			 this.vid = vid;
			 this.text_id = text_id;
			 this.cid = cid;
			 this.download = download;
		 }
	 }
}
