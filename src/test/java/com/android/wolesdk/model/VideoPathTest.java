package com.android.wolesdk.model;

import static com.android.wolesdk.example.ExampleRunner.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.android.wolesdk.Fresh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPathTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Fresh.start();
		VideoPathManager.getInstance().setVideoPathCallback(new VideoPathManager.VideoPathCallback() {
			public void onPathSuccess(String path, int quality, String flvid) {
				calls.add(flvid + " " + quality + " " + path);
			}

			public void onNetworkError() {
				calls.add("network error");
			}

			public void onPathError() {
				calls.add("path error");
			}

			public void onVideoDuration(int duration) {
				calls.add("duration " + duration);
			}
		});
	}

	/** Makes the device's back camera record up to the given quality. */
	static void supports(int quality) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers a back camera with a single profile at the given quality, so the manager's
		// quality checks find exactly that one.
		ShadowCamera.addCameraInfo(0, info);
		ShadowCamcorderProfile.addProfile(0, quality,
				ShadowCamcorderProfile.createProfile(0, quality, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
	}

	/** Asks for the video's address and returns the callbacks it led to. */
	private List<String> get(String flvid) throws Exception {
		calls.clear();
		VideoBean video = new VideoBean();
		video.video_flvid = flvid;
		VideoPathManager.getInstance().getVideoPath(app, video);
		// onVideoDuration comes first, so waiting for any other call waits for the outcome.
		runUntil(() -> calls.stream().anyMatch(c -> !c.startsWith("duration")));
		return new ArrayList<String>(calls);
	}

	@Test
	public void choosesTheSupportedFormatALowerOneWhenEmptyAndALowerPrefer() throws Exception {
		// A 720p profile caps the choice at vga, which is index 1 in the callbacks; qvga is 2 and
		// qqvga 3.
		supports(CamcorderProfile.QUALITY_720P);
		// 1003 prefers wvga, higher than the device's vga: vga is kept.
		assertEquals(Arrays.asList("duration 90", "1003 1 http://localhost/video/1003_vga.mp4?t=tok1003v"), get("1003"));
		// 1001's vga address is empty: qvga.
		assertEquals("1001 2 http://localhost/video/1001_qvga.mp4?t=tok1001q", get("1001").get(1));
		// The fallback to qvga is remembered as the last format.
		assertEquals(VideoQuality.VIDEO_QVGA_INDEX, VideoQuality.getLastFormat(app, true));
		// 1005 has vga but prefers qvga.
		assertEquals("1005 2 http://localhost/video/1005_qvga.mp4?t=tok1005q", get("1005").get(1));
		// The info is cached: asking again makes no request.
		assertEquals("1003 1 http://localhost/video/1003_vga.mp4?t=tok1003v", get("1003").get(1));
		// Four lookups are made, but 1003's info was fetched only once.
		assertEquals(1, StandInServer.count("/sdk/1003/"));
		assertEquals("http://localhost/video/1003_vga.mp4?t=tok1003v", VideoPathManager.getInstance().getCurrentVideoPath());
	}

	@Test
	public void anRM3u8AddressIsReplacedByItsRedirect() throws Exception {
		String target = "http://localhost/video/1002_qqvga.m3u8";
		assertEquals(Arrays.asList("duration 60", "1002 3 " + target), get("1002"));
		// The redirect replaces the stored qqvga address too, not only the one handed to the
		// callback.
		assertEquals(target, VideoPathManager.getInstance().getVideoPath(VideoQuality.VIDEO_QQVGA_INDEX));
		assertEquals(target, VideoPathManager.getInstance().getCurrentVideoPath());

		// Without a VideoPathCallback the redirect still sets the address and the quality.
		VideoPathManager manager = VideoPathManager.getInstance();
		manager.setVideoPathCallback(null);
		manager.setVideoQuality(VideoQuality.VIDEO_WVGA_INDEX);
		VideoBean video = new VideoBean();
		video.video_flvid = "1002";
		manager.getVideoPath(app, video);
		// The quality set to wvga before the call drops to qqvga once the redirect arrives, and
		// that is all this part waits for.
		runUntil(() -> manager.getVideoQuality() == VideoQuality.VIDEO_QQVGA_INDEX);
	}

	@Test
	public void infoWithoutAddressesOrNoServerIsAnError() throws Exception {
		get("1001");
		// 1001 is fetched first, so any late callback from it would land in calls; no path for
		// 1001 or 1004 may appear.
		assertTrue(get("1004").contains("path error"));
		assertTrue(calls.stream().noneMatch(c -> c.startsWith("1004") || c.startsWith("1001")));
		calls.clear();
		// setVideoPath is given info directly: a duration of 0 is still reported, then the path
		// error.
		VideoPathManager.getInstance().setVideoPath(app, new JSONObject("{info:{vid:'1006'}}"));
		assertEquals(Arrays.asList("duration 0", "path error"), calls);
		// With the server stopped, the request for 1005 fails at the network rather than at the
		// info.
		StandInServer.stop();
		assertTrue(get("1005").contains("network error"));
	}
}
