/*
 * Hosts one playback. onCreate builds a frame holding the detail button, installs the host's own
 * prepared and completion listeners on a StandInPlayer, and registers an ad listener with the
 * WoleSDK singleton. It then asks the SDK to play the flvid extra into that frame. Every listener
 * event is printed and appended to events, which the runner and the tests read back as the order
 * of what happened. onResume and onPause forward the activity lifecycle to the SDK.
 */
package com.android.wolesdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.wolesdk.api.WoleSDK;
import com.miui.videoplayer.media.AdsPlayListener;
import com.miui.videoplayer.media.IMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInPlayer;

/**
 * A short host app: plays the video given as the "flvid" extra, with its pre-roll ads, in a frame
 * with a detail button.
 */
public class ExampleActivity extends Activity {

	/** Every ad listener event, in order. */
	public final List<String> events = new ArrayList<String>();
	public final StandInPlayer player = new StandInPlayer(3000);
	public FrameLayout frame;
	public Button detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		frame = new FrameLayout(this);
		detail = new Button(this);
		detail.setText("详情");
		frame.addView(detail);
		setContentView(frame);
		takePlayer();
		WoleSDK.getInstance().setAdListener(new AdsPlayListener() {
			public void onAdsPlayStart() {
				event("onAdsPlayStart");
			}

			public void onAdsDuration(int duration) {
				event("onAdsDuration " + duration);
			}

			public void onAdsTimeUpdate(int timeLeft) {
				event("onAdsTimeUpdate " + timeLeft);
			}

			public void onAdsPlayEnd() {
				event("onAdsPlayEnd");
				// Installing the host listeners again here is what lets "video prepared" land in
				// events after "onAdsPlayEnd", the order PlayTest expects.
				takePlayer();
			}
		});
		// A null detail button makes play throw ClickBtnNullPointerException; its message is
		// recorded as an event instead of the exception ending onCreate.
		try {
			WoleSDK.getInstance().play(this, player, getIntent().getStringExtra("flvid"), frame, detail);
		} catch (WoleSDK.ClickBtnNullPointerException e) {
			event(e.getMessage());
		}
	}

	/** The host's own listeners, set at the start and again once the ads have ended. */
	private void takePlayer() {
		player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			public void onPrepared(IMediaPlayer mp) {
				event("video prepared");
				mp.start();
			}
		});
		player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			public void onCompletion(IMediaPlayer mp) {
				event("video completed");
			}
		});
	}

	private void event(String event) {
		System.out.println("[example] " + event);
		events.add(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WoleSDK.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		WoleSDK.getInstance().onPause();
	}
}
