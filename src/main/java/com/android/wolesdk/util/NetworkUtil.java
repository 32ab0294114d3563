/*
 * Blocking HTTP helpers built on Apache HttpClient. doPostCode form-encodes a string map, posts it
 * with the given timeouts, and returns the status together with the body text, which is gunzipped
 * on request. doPost keeps only the body, and doGet only reports whether a GET answered 200 or
 * 204. Each call builds its own DefaultHttpClient, so no connection state is shared between calls.
 * Because they block, Android requires them to run off the main thread.
 */
package com.android.wolesdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class NetworkUtil {
	
	/**
	 * Size of the chunk buffer used to copy the response body.
	 */
	public static final int DEFAULT_BUFFER_SIZE = (4 * 1024);
	
	/**
	 * The body is read only on HTTP 200. For any other status, data.data stays null and only
	 * statusCode is set. IOExceptions reach the caller. A null params map throws.
	 */
	public static ResultData doPostCode(Context context, String url, Map<String, String> params, int connTimeout, int readTimeout, boolean unzipData) throws IOException{
		
		InputStream im = null;
		HttpEntity httpEntity = null;
		ResultData data = new ResultData();
        HttpClient httpClient = null;
        byte[] responseBuffer = new byte[DEFAULT_BUFFER_SIZE];
        
        try{
        	
        	httpClient = new DefaultHttpClient();
            // Both values are in milliseconds. readTimeout bounds the wait for data on the socket,
            // and connTimeout bounds connection setup.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), readTimeout);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connTimeout);
            HttpResponse httpResponse;
            
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Each map entry becomes one form field, in the map's iteration order.
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); 
            while (it.hasNext()) { 
            	Map.Entry<String, String> entry = it.next(); 
            	String paramName = entry.getKey(); 
            	String paramValue = entry.getValue(); 
            	nvps.add(new BasicNameValuePair(paramName, paramValue));
            }
            
            // The fields go out as an application/x-www-form-urlencoded body encoded in UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            httpResponse = httpClient.execute(httpPost);
            StatusLine sl = httpResponse.getStatusLine();
            data.statusCode = sl.getStatusCode();
            if(data.statusCode == 200) {
            	
            	httpEntity = httpResponse.getEntity();
            	if(httpEntity != null) {
            		im = httpEntity.getContent();
            		int n = -1;
            		ByteArrayOutputStream bao = new ByteArrayOutputStream();
            		// When unzipData is true the body must be gzip; anything else makes
            		// GZIPInputStream throw an IOException.
            		if(unzipData){
            			im = new GZIPInputStream(im);
            		}
            		
            		// Each read fills at most 4096 bytes, so a 10,000-byte body needs at least
            		// three reads.
            		while( (n = im.read(responseBuffer)) != -1 ) {
            			bao.write(responseBuffer, 0, n);
            		}
            		// The bytes are decoded as UTF-8, whatever charset the response declares.
            		data.data = new String(bao.toByteArray(), "utf-8");
            		
            	}
            }
        }finally {
        	// Only the content stream is closed here. A close failure is printed rather than
        	// thrown, so it does not replace the result or an exception already in flight.
        	if (im != null) {
        		try {
					im.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	
	/**
	 * Returns null for any status other than 200, or when a 200 response had no entity. Exceptions
	 * pass through.
	 */
	public static String doPost(Context context, String url, Map<String, String> params, int connTimeout, int readTimeout, boolean unzipData) throws IOException{
		ResultData resultData = doPostCode(context,url,params,connTimeout,readTimeout,unzipData);
		return resultData.data;
	}
	
	/**
	 * Gives false both for other statuses and after an IOException. An invalid URL makes the
	 * HttpGet constructor throw before the try, so that exception reaches the caller.
	 */
	public static boolean doGet(String url)
	{
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		try {
			httpResponse = new DefaultHttpClient().execute(httpGet);
			int statusCode =  httpResponse.getStatusLine().getStatusCode();
			if(statusCode==HttpStatus.SC_OK || statusCode==HttpStatus.SC_NO_CONTENT)//200或204的时候成功
			{
				return true;
			}
			else
			{
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

}
