/*
 * Pairs an HTTP status code with the response body text, which doPostCode fills only for a 200
 * response.
 */
package com.android.wolesdk.util;

import java.io.Serializable;

public class ResultData implements Serializable {
	public int statusCode;
	public String data;
}
