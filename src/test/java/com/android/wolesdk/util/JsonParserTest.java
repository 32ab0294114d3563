/*
 * checkHasVideoInfo must be true only for an info object with a non-empty vid, and false for an
 * empty vid, a reply without info, and null.
 */
package com.android.wolesdk.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

	@Test
	public void videoInfoNeedsAVid() throws Exception {
		assertTrue(JsonParser.checkHasVideoInfo(new JSONObject("{info:{vid:'1001'}}")));
		assertFalse(JsonParser.checkHasVideoInfo(new JSONObject("{info:{vid:''}}")));
		assertFalse(JsonParser.checkHasVideoInfo(new JSONObject("{result56:'-404'}")));
		assertFalse(JsonParser.checkHasVideoInfo(null));
	}
}
