package com.android.wolesdk.model;

import static com.android.wolesdk.example.ExampleRunner.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.wolesdk.Fresh;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdDownloaderTest {
	private static final String AD = "http://mad.stat.ad-host.example/ad/spring.mp4";
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> done = new ArrayList<String>();
	private AdDownloader downloader;

	@Before
	public void setUp() throws Exception {
		Fresh.start();
		downloader = AdDownloader.getInstance(app);
	}

	private String download(String url) throws Exception {
		downloader.download(url, new AdDownloader.AdDownloadListener() {
			public void onAdDownloadSuccess(String adUrl) {
				done.add("success " + adUrl);
			}

			public void onAdDownloadFailed(String adUrl) {
				done.add("failed " + adUrl);
			}
		});
		runUntil(() -> !done.isEmpty());
		return done.get(0);
	}

	@Test
	public void aDownloadedAdIsKeptWhileItsSizeMatches() throws Exception {
		assertNull(downloader.getLocalAdFilePath(AD));
		// A dot in the host but none in the file's name: no name, so nothing is cached.
		assertNull(downloader.getLocalAdFilePath("http://mad.stat.ad-host.example/ad/winter"));
		assertEquals("success " + AD, download(AD));
		File file = new File(downloader.getLocalAdFilePath(AD));
		assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("placeholder ad /ad/spring.mp4"));
		// With the file cached, download returns its path at once, so no listener is needed.
		assertEquals(file.getAbsolutePath(), downloader.download(AD, null));

		// Appending four bytes breaks the size match, so the next lookup returns null and deletes
		// the file.
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write("more");
		}
		assertNull(downloader.getLocalAdFilePath(AD));
		assertFalse(file.exists());
	}

	@Test
	public void aFailedDownloadIsReported() throws Exception {
		// Nothing is expected to answer on this port, so the download takes the failure path.
		String url = "http://localhost:9/ad/autumn.mp4";
		assertEquals("failed " + url, download(url));
		assertNull(downloader.getLocalAdFilePath(url));
	}

	@Test
	public void md5OfTheFilesLines() throws Exception {
		File file = new File(app.getFilesDir(), "lines");
		Files.write(file.toPath(), "ab\ncd\n".getBytes());
		// adFileMD5 gives the pinned hex digest for an existing file and null for a missing one.
		assertEquals("e2fc714c4727ee9395f324cd2e7f331f", downloader.adFileMD5(file));
		assertNull(downloader.adFileMD5(new File(app.getFilesDir(), "none")));
	}

	@Test
	public void over15MegabytesTheOldestAdsGoUntil10AreLeft() throws Exception {
		// Without an SD card the ads share the app's files folder: its other files neither count nor go.
		File other = new File(app.getFilesDir(), "settings.bin");
		// Sizes are set with setLength, so no data is written. This file is older than every ad,
		// yet it must survive the pruning.
		try (RandomAccessFile file = new RandomAccessFile(other, "rw")) {
			file.setLength(1024 * 1024);
		}
		other.setLastModified(System.currentTimeMillis() - 3600000);
		File[] old = new File[4];
		for (int i = 0; i < old.length; i++) {
			old[i] = new File(app.getFilesDir(), ".old" + i);
			try (RandomAccessFile file = new RandomAccessFile(old[i], "rw")) {
				file.setLength(4 * 1024 * 1024);
			}
			// Ages of 10, 9, 8 and 7 minutes, so .old0 is the oldest and .old3 the newest.
			old[i].setLastModified(System.currentTimeMillis() - (10 - i) * 60000);
		}
		// Four 4 MB dot files plus the new ad exceed 15 MB. Deleting .old0 and .old1 leaves 8 MB
		// plus the ad, under 10 MB, so the pruning stops there.
		download(AD);
		runUntil(() -> !old[1].exists());
		assertFalse(old[0].exists());
		assertTrue(old[2].exists() && old[3].exists() && other.exists());
		assertTrue(new File(downloader.getLocalAdFilePath(AD)).exists());
	}
}
