/*
 * Hosts ad playback in a caller's container and ties it to the surface lifecycle. play stores the
 * player, adds a new SurfaceView to the given ViewGroup, registers this object for its surface
 * callbacks and builds an AdManager from the listener set earlier. When the surface is created the
 * player gets the display and the ad is shown. onResume and onPause pass through to the AdManager,
 * with the surface-ready flag on resume.
 */
package com.android.wolesdk.api;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.wolesdk.model.AdManager;
import com.android.wolesdk.model.VideoBean;
import com.miui.videoplayer.media.AdsPlayListener;
import com.miui.videoplayer.media.IMediaPlayer;

public class WoleSDK implements SurfaceHolder.Callback {
	
	private static WoleSDK instance = null;
	private IMediaPlayer mediaPlayer;
	private AdManager adManager;
	private AdsPlayListener mAdPlayListener;
	/**
	 * Set true by surfaceCreated and false by surfaceDestroyed; onResume passes it on so the
	 * AdManager knows whether a display surface still exists.
	 */
	private boolean mSurfaceReady = false;
	
	private WoleSDK(){
		
	}
	
	public static WoleSDK getInstance(){
		
		if(instance == null){
			instance = new WoleSDK();
		}
		return instance;
	}
	
	
	/**设置播放的监听事件*/
	public void setAdListener(AdsPlayListener listener){
		// createAdManager reads this field while play runs, so the listener must be set before
		// play; setting it later does not reach an AdManager that already exists.
		this.mAdPlayListener = listener;
	}
	
	public void play(Context context,IMediaPlayer mp,String v_id, ViewGroup viewGroup,View adButton) throws ClickBtnNullPointerException {
		if(adButton == null){
			throw new ClickBtnNullPointerException("详情按钮不可为空");
		}
		this.mediaPlayer = mp;
		// Each call adds a new SurfaceView to viewGroup. Views from earlier calls stay unless the
		// caller removes them.
		SurfaceView surfaceView = new SurfaceView(context);
		viewGroup.addView(surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Replaces any AdManager from an earlier call, so onResume, onPause and the surface
        // callbacks then act only on the newest one.
        adManager = createAdManager(context,mp,v_id,surfaceView,adButton);
        
	}
	
	private AdManager createAdManager(Context context,IMediaPlayer mp,String v_id, SurfaceView surfaceView,View adButton) {
		VideoBean video = new VideoBean();
		video.video_flvid = v_id;
		return new AdManager(context,mAdPlayListener,video,mp,adButton);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady  = true;
		mediaPlayer.setDisplay(holder);
		// The ad is shown only after the player has been handed the new surface, so playback has
		// somewhere to draw.
		adManager.showAd();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady  = false;
	}
	
	public void onResume() {

        if (adManager != null) {
            adManager.onResume(mSurfaceReady);
        }
    }

    public void onPause() {

        if (adManager != null) {
            adManager.onPause();
        }
    }
    
	public class ClickBtnNullPointerException extends Exception{
		public ClickBtnNullPointerException(String str){
			super(str);
		}
	}
	
	
}
