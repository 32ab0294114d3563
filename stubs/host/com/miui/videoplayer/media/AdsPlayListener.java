/*
 * Stand-in for the host app's ad listener interface (com.miui.videoplayer.media.AdsPlayListener),
 * which the host hands to WoleSDK.setAdListener(). Only the members the library calls are here.
 */
package com.miui.videoplayer.media;

public interface AdsPlayListener {

	void onAdsPlayStart();

	/** The total length of the pre-roll ads, in seconds. */
	void onAdsDuration(int duration);

	/** The seconds of ads left. */
	void onAdsTimeUpdate(int timeLeft);

	void onAdsPlayEnd();
}
