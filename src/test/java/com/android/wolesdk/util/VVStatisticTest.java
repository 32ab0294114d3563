/*
 * Tests VVStatisticUtil's play reports: add2VVStatistics finds the video's info (the current path,
 * the cache, or an /sdk/ request) and sends a stat.gif request, a failed report is kept in
 * vv_table, and work() resends stored rows in order, stopping at the first failure. stored() reads
 * the table directly and workEnded() reads the private mFlag through Fresh.get, so tests can wait
 * on the background loop before checking.
 */
package com.android.wolesdk.util;

import static com.android.wolesdk.example.ExampleRunner.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.android.wolesdk.Fresh;
import com.android.wolesdk.data.DataHandler;
import com.android.wolesdk.model.ClientInfo;
import com.android.wolesdk.model.VideoPathManager;
import com.android.wolesdk.resources.ResourceManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VVStatisticTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Fresh.start();
	}

	/** The flvids stored in vv_table, in order. */
	private List<String> stored() {
		// Column 1 is read as the flvid; the cursor is closed each time because runUntil polls
		// this many times.
		List<String> flvids = new ArrayList<String>();
		Cursor cursor = DataHandler.select(app, "vv_table");
		while (cursor.moveToNext()) {
			flvids.add(cursor.getString(1));
		}
		cursor.close();
		return flvids;
	}

	/** Whether work()'s loop has ended. */
	private static boolean workEnded() {
		try {
			// mFlag is true while work() loops, so its negation means the loop has ended; a
			// reflection failure becomes an AssertionError so it fails the test.
			return !(Boolean) Fresh.get(VVStatisticUtil.class, "mFlag");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static List<String> statHits() throws Exception {
		// The list is copied to an array before filtering because server threads may add hits
		// meanwhile.
		runUntil(() -> StandInServer.hit("stat.gif?"));
		List<String> hits = new ArrayList<String>();
		for (String hit : StandInServer.hits.toArray(new String[0])) {
			if (hit.contains("stat.gif?")) {
				hits.add(hit);
			}
		}
		return hits;
	}

	@Test
	public void reportsAPlayWithTheVideosInfo() throws Exception {
		VVStatisticUtil.add2VVStatistics(app, "1001", "online", "");
		String hit = statHits().get(0);
		// The expected cid, watch URL and t token are those the /sdk/1001 info must yield; the
		// query ends with acsuid, vv_type and an empty vv_from.
		assertTrue(hit, hit.contains("&cid=7&"));
		assertTrue(hit, hit.contains("&l=" + URLEncoder.encode("http://www.56.com/u44/v_MTAwMQ.html", "utf-8") + "&"));
		assertTrue(hit, hit.contains("&t=tok1001qq&vid=1001&"));
		assertTrue(hit, hit.endsWith("&acsuid=" + ClientInfo.getAcsuid(app) + "&vv_type=online&vv_from="));
		// Fetching the info also caches it under its /sdk/ URL.
		assertTrue(ResourceManager.isCachedFileExists(app, "http://vxml.56.com/sdk/1001"));
	}

	@Test
	public void theCurrentPathInfoOrTheCachedInfoNeedsNoRequest() throws Exception {
		VideoPathManager.getInstance().setVideoPath(app, new JSONObject(
				"{info:{vid:'1001',cid:'7',textid:'MTAwMQ',rfiles:[{type:'qqvga',url:'http://localhost/a?t=x'}]}}"));
		// This form takes the play URL directly, so t comes from its query ("given") and cid from
		// the info set on VideoPathManager.
		VVStatisticUtil.add2VVStatistics(app, "1001", "http://localhost/v.mp4?t=given", "online", "list");
		String hit = statHits().get(0);
		assertTrue(hit, hit.contains("&cid=7&") && hit.contains("&t=given&vid=1001&") && hit.endsWith("&vv_from=list"));

		// Cleared so that the /sdk/ check below sees only the second report.
		StandInServer.hits.clear();
		ResourceManager.cacheFile(app, "http://vxml.56.com/sdk/1003", new JSONObject(
				"{info:{vid:'1003',cid:'8',textid:'abc',rfiles:[{type:'qqvga',url:'http://localhost/v?t=cached'}]}}"));
		VVStatisticUtil.add2VVStatistics(app, "1003", "online", "");
		hit = statHits().get(0);
		assertTrue(hit, hit.contains("&cid=8&") && hit.contains("v_abc.html") && hit.contains("&t=cached&vid=1003&"));
		// The cached info is used, so no info request reaches the server.
		assertFalse(StandInServer.hit("/sdk/"));
	}

	@Test
	public void aFailedReportIsStored() throws Exception {
		// stat.gif now answers 500, so both reports must end up in vv_table.
		StandInServer.statFails = true;
		VVStatisticUtil.add2VVStatistics(app, "1001", "online", "");
		Thread.sleep(5);
		VVStatisticUtil.add2VVStatistics(app, "9999", "online", "");
		runUntil(() -> stored().size() == 2);
		assertTrue(stored().containsAll(Arrays.asList("1001", "9999")));
		// The row for 9999 is stored too, after an info request under /sdk/9999/.
		assertTrue(StandInServer.hit("vxml.56.com/sdk/9999/"));
	}

	@Test
	public void workResendsEveryStoredReport() throws Exception {
		// addRecord only stores rows, so work() has three to send.
		VVStatisticUtil.addRecord(app, "1", "1001", "online", "");
		VVStatisticUtil.addRecord(app, "2", "1003", "online", "");
		VVStatisticUtil.addRecord(app, "3", "1005", "offline", "share");
		VVStatisticUtil.getInstance().work(app);
		runUntil(() -> stored().isEmpty() && workEnded());
		List<String> hits = statHits();
		assertEquals(3, hits.size());
		// Reports go out in insertion order, and the stored vv_type and vv_from are sent back as
		// given.
		assertTrue(hits.get(0).contains("&vid=1001&") && hits.get(1).contains("&vid=1003&"));
		assertTrue(hits.get(2), hits.get(2).endsWith("&vv_type=offline&vv_from=share"));
	}

	@Test
	public void workStopsAtAFailureAndKeepsTheReport() throws Exception {
		StandInServer.statFails = true;
		VVStatisticUtil.addRecord(app, "1", "1001", "online", "");
		VVStatisticUtil.addRecord(app, "2", "1003", "online", "");
		VVStatisticUtil.getInstance().work(app);
		runUntil(() -> stored().size() == 2 && workEnded());
		// A single stat request: the first failure ends the loop.
		assertEquals(1, statHits().size());
		// Both rows remain, and the failed 1001 is now listed after the untried 1003.
		assertEquals(Arrays.asList("1003", "1001"), stored());
	}

	@Test
	public void aReportThatCannotBeMadeIsKeptAndEndsTheWork() throws Exception {
		// A non-numeric vid gives no watch url; the info has no addresses either.
		ResourceManager.cacheFile(app, "http://vxml.56.com/sdk/1006", new JSONObject("{info:{vid:'v6',cid:'8',textid:'abc'}}"));
		VVStatisticUtil.addRecord(app, "1", "1006", "online", "");
		VVStatisticUtil.getInstance().work(app);
		// The row stays and the loop still ends, with no stat request at all.
		runUntil(() -> workEnded() && stored().equals(Arrays.asList("1006")));
		assertFalse(StandInServer.hit("stat.gif?"));
	}
}
