/*
 * Exercises NetworkUtil's raw HTTP calls against StandInServer: doPost sends a form and returns
 * the body as text, doPostCode also reports the status, and doGet reduces a request to a boolean.
 */
package com.android.wolesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.wolesdk.Fresh;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
	private static final String AD_LIST = "http://mad.stat.ad-host.example/api/1/api.ad_245.json";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The value holds quotes and a space, so the recorded hit shows it was encoded and decoded
	 * back unchanged.
	 */
	private final Map<String, String> form = Collections.singletonMap("json", "{\"a\":\"b c\"}");

	@Before
	public void setUp() throws Exception {
		Fresh.start();
	}

	@Test
	public void doPostSendsTheFormAndReturnsTheBody() throws Exception {
		assertTrue(NetworkUtil.doPost(app, AD_LIST, form, 1000, 1000, false).startsWith("[{\"ad_list\":"));
		assertTrue(StandInServer.hit("api.ad_245.json json={\"a\":\"b c\"}"));
		// From here every server reply is gzip-compressed; the call with true as its last argument
		// must still yield the plain body.
		StandInServer.gzip = true;
		assertTrue(NetworkUtil.doPost(app, AD_LIST, form, 1000, 1000, true).startsWith("[{\"ad_list\":"));
	}

	@Test
	public void aStatusOtherThan200GivesNoData() throws Exception {
		ResultData data = NetworkUtil.doPostCode(app, "http://localhost/missing", form, 1000, 1000, false);
		// A non-200 status is kept, but data stays null.
		assertEquals(404, data.statusCode);
		assertNull(data.data);
	}

	@Test
	public void doGetIsTrueFor200Only() {
		assertTrue(NetworkUtil.doGet("http://mad.stat.ad-host.example/view?aid=1"));
		assertFalse(NetworkUtil.doGet("http://localhost/missing"));
		// A refused connection gives false rather than an exception.
		assertFalse(NetworkUtil.doGet("http://localhost:9/none"));
	}
}
