package com.zalvilor.coordinaterecorder.server;

import com.zalvilor.coordinaterecorder.utils.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** Sends GET requests to the server
 */
public class GetRequest {

	private static final String TAG = "GetRequest";

	private GetRequest(){}

	/** 
	 * @param url address to be requested
	 * @return the body of the answer, or null if the server could not be reached or refused
	 */
	public static String getHTML(String url) {
		String result = null;
		try (DefaultHttpClient client = new DefaultHttpClient()) {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return result;
	}
}
