/*
 * Drives the example under Robolectric. launch builds the activity with its flvid extra and fires
 * surfaceCreated on the view the SDK added to the frame. question returns the alert dialog only
 * while it is showing, and runUntil pumps the main looper until a condition holds. The run test
 * answers the network dialog positively whenever it appears and waits for both the end of the ads
 * and a playing player. It then prints the player's sources, its starts and every server hit.
 * PlayTest and the model tests reuse these helpers.
 */
package com.android.wolesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.StandInServer;

/**
 * Runs the example host app under Robolectric against the stand-in server, and prints what
 * happened: `mvn -B test -Dtest=ExampleRunner`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	/** Starts the example on flvid and fires its surface's creation, as the device would. */
	public static ExampleActivity launch(String flvid) {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
				new Intent().putExtra("flvid", flvid)).setup().get();
		// The detail button is child 0, so the SurfaceView the SDK adds during play is the frame's
		// last child; the cast fails if play added anything else last.
		SurfaceView surface = (SurfaceView) activity.frame.getChildAt(activity.frame.getChildCount() - 1);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return activity;
	}

	/** The network question, while it is showing. */
	public static AlertDialog question() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Runs the main looper, 100 ms of its clock at a time, while the library's threads and AQuery
	 * work, until done is true.
	 */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		// The 20 second deadline is wall-clock time, separate from the looper's fake clock, which
		// idleFor advances 100 ms per pass. The 5 ms sleep gives background threads real time to
		// run.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	@Test
	public void run() throws Exception {
		StandInServer.start();
		final ExampleActivity activity = launch("1001");
		runUntil(() -> {
			AlertDialog dialog = question();
			// The dialog can appear at any pass of the wait, or not at all, so it is looked for on
			// every pass.
			if (dialog != null) {
				System.out.println("[example] network question, answered 确定");
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			return activity.player.isPlaying() && activity.events.contains("onAdsPlayEnd");
		});
		System.out.println("[example] player sources: " + activity.player.sources);
		System.out.println("[example] player started: " + activity.player.started);
		for (String hit : StandInServer.hits) {
			System.out.println("[example] server hit: " + hit);
		}
	}
}
