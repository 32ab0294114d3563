package com.android.wolesdk.api;

import static com.android.wolesdk.example.ExampleRunner.launch;
import static com.android.wolesdk.example.ExampleRunner.question;
import static com.android.wolesdk.example.ExampleRunner.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;


import com.android.wolesdk.Fresh;
import com.android.wolesdk.example.ExampleActivity;
import com.android.wolesdk.model.ClientInfo;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import stubs.StandInPlayer;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private static final String VIDEO = "http://localhost/video/1001_qqvga.mp4?t=tok1001qq";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Fresh.start();
	}

	private void network(NetworkInfo info) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	private void wifi() {
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Whether the source is the named ad, from the ad server or from its downloaded copy. */
	private static boolean isAd(String name, String source) {
		// A downloaded copy is stored as a dot file named after the ad, so "spring" also matches
		// any path ending in "/.spring".
		return source.equals("http://mad.stat.ad-host.example/ad/" + name + ".mp4") || source.endsWith("/." + name);
	}

	@Test
	public void playsTheAdsWithACountdownThenTheVideo() throws Exception {
		wifi();
		ExampleActivity activity = launch("1001");
		// Waits for the video address, a playing player and the second ad's view report together,
		// since each arrives on its own path.
		runUntil(() -> VIDEO.equals(activity.player.getSource()) && activity.player.isPlaying()
				&& StandInServer.hit("/view?aid=2&pos=1"));
		assertEquals(Arrays.asList("onAdsPlayStart", "onAdsDuration 6", "onAdsTimeUpdate 6", "onAdsTimeUpdate 5",
				"onAdsTimeUpdate 4", "onAdsTimeUpdate 3", "onAdsTimeUpdate 2", "onAdsTimeUpdate 1",
				"onAdsTimeUpdate 0", "onAdsPlayEnd", "video prepared"), activity.events);
		// Exactly three starts, in order: the two ads, from the server or a local copy, then the
		// video.
		assertEquals(3, activity.player.started.size());
		assertTrue(isAd("spring", activity.player.started.get(0)));
		assertTrue(isAd("summer", activity.player.started.get(1)));
		assertEquals(VIDEO, activity.player.started.get(2));
		assertTrue(StandInServer.hit("/view?aid=1&pos=0"));
		assertTrue(StandInServer.hit("/view?aid=1&pos=2"));
		// The acs view report carries this install's acsuid, so the expected query is built with
		// the same ClientInfo call.
		assertTrue(StandInServer.hit("/acs/view?acsuid=" + ClientInfo.getAcsuid(app) + "&aid=1&pid=245"));
		// Matched as a substring of the play report's JSON body, so the field order and the empty
		// title are part of the expectation.
		assertTrue(StandInServer.hit("\"vid\":\"1001\",\"tag\":\"travel\",\"title\":\"\",\"duration\":\"120\""));
		// The info fetched for the ads is cached where the play report reads it: one request.
		assertEquals(1, StandInServer.count("vxml.56.com/sdk/1001/"));
		assertEquals(1, StandInServer.count("stat.gif?"));
	}

	@Test
	public void aNullDetailButtonIsRefused() {
		FrameLayout frame = new FrameLayout(app);
		assertThrows(WoleSDK.ClickBtnNullPointerException.class, () -> WoleSDK.getInstance()
				.play(app, new StandInPlayer(3000), "1001", frame, null));
		// The refusal comes before anything is added to the frame.
		assertEquals(0, frame.getChildCount());
	}

	@Test
	public void adsSwitchedOffPlaysTheVideoAndReportsIt() throws Exception {
		StandInServer.adSwitch = "0";
		ExampleActivity activity = launch("1001");
		runUntil(() -> activity.player.isPlaying() && StandInServer.hit("stat.gif?"));
		// With ads off, the listener still gets onAdsPlayEnd, so the host reinstalls its
		// listeners; no ad config request reaches the server.
		assertEquals(Arrays.asList("onAdsPlayEnd", "video prepared"), activity.events);
		assertEquals(Arrays.asList(VIDEO), activity.player.started);
		assertTrue(StandInServer.hit("&cid=7&") && StandInServer.hit("&vid=1001&"));
		assertFalse(StandInServer.hit("api.ad_245.json"));
	}

	@Test
	public void theSdkSwitchedOffPlaysTheVideo() throws Exception {
		StandInServer.sdkSwitch = "0";
		ExampleActivity activity = launch("1001");
		runUntil(() -> activity.player.isPlaying());
		assertEquals(Arrays.asList(VIDEO), activity.player.started);
	}

	@Test
	public void anAdThePlayerCannotOpenEndsTheAds() throws Exception {
		wifi();
		// Throws for both ads, whether they come by URL or from a local copy, so the video is the
		// only source that can start.
		StandInPlayer player = new StandInPlayer(3000) {
			@Override
			public void setDataSource(String path) {
				if (isAd("spring", path) || isAd("summer", path)) {
					throw new IllegalArgumentException("cannot open " + path);
				}
				super.setDataSource(path);
			}
		};
		FrameLayout frame = new FrameLayout(app);
		WoleSDK.getInstance().play(app, player, "1001", frame, new Button(app));
		// Without the example activity, the frame holds only the SDK's SurfaceView at index 0, and
		// its creation is fired by hand as launch does.
		FakeSurfaceHolder holder = shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
		holder.getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
		runUntil(player::isPlaying);
		assertEquals(Arrays.asList(VIDEO), player.started);
	}

	@Test
	public void pauseAndResumeDuringAnAd() throws Exception {
		wifi();
		ExampleActivity activity = launch("1001");
		StandInPlayer player = activity.player;
		// Waits until at least one second of the first ad has played, so the pause lands mid-ad.
		runUntil(() -> player.isPlaying() && player.getCurrentPosition() >= 1000);
		WoleSDK.getInstance().onPause();
		int position = player.getCurrentPosition();
		assertFalse(player.isPlaying());
		int events = activity.events.size();
		// Five seconds of looper time pass while the SDK is paused; neither the position nor the
		// event count may move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(position, player.getCurrentPosition());
		assertEquals(events, activity.events.size());

		WoleSDK.getInstance().onResume();
		runUntil(player::isPlaying);
		assertTrue(isAd("spring", player.getSource()));
		// Playback resumes on the same ad, within 100 ms of where it paused.
		assertEquals(position, player.getCurrentPosition(), 100);
		// Two switch requests are expected by the end: the launch's and one more around the pause
		// and resume.
		assertEquals(2, StandInServer.count("api_switch_misdk"));
	}

	@Test
	public void theDetailButtonReportsTheClickAndOpensTheAd() throws Exception {
		wifi();
		ExampleActivity activity = launch("1001");
		runUntil(() -> activity.player.isPlaying());
		activity.detail.performClick();
		// Clicking pauses the ad and starts an ACTION_VIEW on the ad's link; the click report goes
		// out in the background, hence the wait for it.
		assertFalse(activity.player.isPlaying());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.ad-host.example/spring", intent.getDataString());
		runUntil(() -> StandInServer.hit("/acs/click?acsuid=" + ClientInfo.getAcsuid(app) + "&aid=1&pid=245"));
	}

	@Test
	public void onAMobileNetworkTheAdPlaysOnceTheUserAgrees() throws Exception {
		ExampleActivity activity = launch("1001");
		// Without wifi() the network stays at Robolectric's default, which leads to the question,
		// and the player stays idle until it is answered.
		runUntil(() -> question() != null);
		assertFalse(activity.player.isPlaying());
		question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> activity.player.isPlaying());
		assertTrue(isAd("spring", activity.player.getSource()));
	}

	/**
	 * Shared body: the ads start, the given answer ends them, and the player never starts any
	 * source. The video itself is not awaited.
	 */
	private void endsWithoutTheAd(Runnable answer) throws Exception {
		ExampleActivity activity = launch("1001");
		runUntil(() -> activity.events.contains("onAdsPlayStart"));
		answer.run();
		runUntil(() -> activity.events.contains("onAdsPlayEnd"));
		assertTrue(activity.player.started.isEmpty());
	}

	@Test
	public void refusingTheAdOnAMobileNetworkEndsIt() throws Exception {
		endsWithoutTheAd(() -> question().getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
	}

	@Test
	public void goingBackFromTheQuestionEndsTheAd() throws Exception {
		endsWithoutTheAd(() -> question().onBackPressed());
	}

	@Test
	public void withoutANetworkTheAdEnds() throws Exception {
		network(null);
		// With no active network, no question is shown, yet the ads still end.
		endsWithoutTheAd(() -> assertNull(question()));
	}
}
