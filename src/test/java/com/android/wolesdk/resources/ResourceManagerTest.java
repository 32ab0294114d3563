/*
 * Exercises ResourceManager against StandInServer: a GET delivers the server's JSON through a
 * ResourceCallback, failures arrive as a JSON object rather than an exception, a cancelled task
 * delivers nothing, a POST carries client info, and a file cache answers for an hour. Deliveries
 * are asynchronous, so every test waits with runUntil on the size of results, which collects
 * callbacks in arrival order.
 */
package com.android.wolesdk.resources;

import static com.android.wolesdk.example.ExampleRunner.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.wolesdk.Fresh;
import com.android.wolesdk.model.ClientInfo;
import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
	private static final String SWITCH = "http://m.video-host.example/api/api_switch_misdk.phtml";
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<JSONObject> results = new ArrayList<JSONObject>();
	/**
	 * Each delivery is cast to JSONObject, so a callback with any other type fails the test with a
	 * ClassCastException.
	 */
	private final ResourceCallback callback = new ResourceCallback() {
		public void GetResourceCallback(Object object) {
			results.add((JSONObject) object);
		}
	};

	@Before
	public void setUp() throws Exception {
		Fresh.start();
	}

	@Test
	public void aFetchDeliversTheServersJson() throws Exception {
		ResourceManager.getJSONObject(app, SWITCH, false, callback);
		runUntil(() -> results.size() == 1);
		assertEquals("1", results.get(0).getJSONObject("data").getString("ad_switch"));
	}

	@Test
	public void noJsonIsMappedToNoResponse() throws Exception {
		// Nothing listens on port 9, so the connection fails; the reply still arrives as JSON,
		// with result56 set to Integer.MIN_VALUE and a msg.
		ResourceManager.getJSONObject(app, "http://localhost:9/none", false, callback);
		runUntil(() -> results.size() == 1);
		assertEquals("-2147483648", results.get(0).getString("result56"));
		assertEquals("暂无网络连接，请检查网络", results.get(0).getString("msg"));
		// Here the server answers 404 instead: the same result56 comes back but with no msg, so
		// the two failures differ only in that field.
		ResourceManager.getJSONObject(app, "http://localhost/missing", false, callback);
		runUntil(() -> results.size() == 2);
		assertEquals("-2147483648", results.get(1).getString("result56"));
		assertFalse(results.get(1).has("msg"));
	}

	@Test
	public void aCancelledTaskDeliversNothing() throws Exception {
		// The test waits until the server has seen the request, then sleeps and drains the main
		// looper, so a late delivery would already be in results when it is checked.
		ResourceManager.getJSONObject(app, SWITCH, false, callback).cancelTask();
		runUntil(() -> StandInServer.hit("api_switch_misdk"));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
	}

	@Test
	public void postDataSendsTheClientInfo() throws Exception {
		ResourceManager.postData(app, SWITCH, callback);
		runUntil(() -> results.size() == 1);
		// The server records the decoded POST form after a space, so the acsuid from ClientInfo
		// and net_type=cellular can be found in the hit.
		assertTrue(StandInServer.hit("acsuid=" + ClientInfo.getAcsuid(app)));
		assertTrue(StandInServer.hit("net_type=cellular"));
	}

	@Test
	public void theCacheKeepsJsonForAnHour() throws Exception {
		String url = "http://vxml.56.com/sdk/1001";
		// The cache is keyed by URL and starts empty for it.
		assertFalse(ResourceManager.isCachedFileExists(app, url));
		ResourceManager.cacheFile(app, url, new JSONObject("{info:{vid:'1001'}}"));
		assertTrue(ResourceManager.isCachedFileExists(app, url));
		assertEquals("1001", ResourceManager.getCachedFile(app, url).getJSONObject("info").getString("vid"));
		assertEquals("1001", ResourceManager.getCachedFileBaidu(app, url).getJSONObject("info").getString("vid"));

		File file = new AQuery(app).getCachedFile(url);
		// Backdating by 3,600,000 ms plus 1,000 ms puts the file one second past the hour:
		// getCachedFileBaidu then gives null and removes the file.
		file.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000 - 1000);
		assertNull(ResourceManager.getCachedFileBaidu(app, url));
		assertFalse(file.exists());
	}
}
