/*
 * Checks VideoQuality's format table: names and indexes map both ways, a format steps down to the
 * next lower one, the chosen format follows the declared camcorder profiles, and a last format set
 * for a Context reads back.
 */
package com.android.wolesdk.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.CamcorderProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoQualityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void namesIndexesAndLowerFormats() {
		// Array order is index order, wvga 0 down to qqvga 3, so the loop checks both directions
		// of the mapping.
		String[] names = { "wvga", "vga", "qvga", "qqvga" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(i, VideoQuality.getFormatIndex(names[i]));
			assertEquals(names[i], VideoQuality.getFormatName(i));
		}
		// Lookup ignores case; a partial match, an empty name or null gives -1, and an index out
		// of range gives qqvga.
		assertEquals(1, VideoQuality.getFormatIndex("VGA"));
		assertEquals(-1, VideoQuality.getFormatIndex("m_vga"));
		assertEquals(-1, VideoQuality.getFormatIndex(""));
		assertEquals(-1, VideoQuality.getFormatIndex(null));
		assertEquals("qqvga", VideoQuality.getFormatName(-1));
		assertEquals(VideoQuality.VIDEO_QVGA_INDEX, VideoQuality.getLowerFormat(VideoQuality.VIDEO_VGA_INDEX));
		assertEquals(VideoQuality.VIDEO_QQVGA_INDEX, VideoQuality.getLowerFormat(VideoQuality.VIDEO_QVGA_INDEX));
		// qqvga is the floor, so it steps down to itself.
		assertEquals(VideoQuality.VIDEO_QQVGA_INDEX, VideoQuality.getLowerFormat(VideoQuality.VIDEO_QQVGA_INDEX));
	}

	@Test
	public void theSupportedFormatFollowsTheCamera() {
		// With no profile declared the lowest format is chosen; declaring 480P lifts it to qvga,
		// and 1080P to wvga.
		assertEquals(VideoQuality.VIDEO_QQVGA_INDEX, VideoQuality.getSupportedFormat(app));
		VideoPathTest.supports(CamcorderProfile.QUALITY_480P);
		assertEquals(VideoQuality.VIDEO_QVGA_INDEX, VideoQuality.getSupportedFormat(app));
		VideoPathTest.supports(CamcorderProfile.QUALITY_1080P);
		assertEquals(VideoQuality.VIDEO_WVGA_INDEX, VideoQuality.getSupportedFormat(app));
	}

	@Test
	public void theLastFormatIsKept() {
		assertEquals(-1, VideoQuality.getLastFormat(app, true));
		VideoQuality.setLastFormat(app, VideoQuality.VIDEO_VGA_INDEX);
		assertEquals(VideoQuality.VIDEO_VGA_INDEX, VideoQuality.getLastFormat(app, true));
	}
}
