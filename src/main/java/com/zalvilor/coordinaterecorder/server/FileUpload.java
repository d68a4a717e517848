/*
 * Sends marker data to a server over HTTP POST, optionally with an attached file. doUpload picks
 * the route. With a usable path and sendPic set, it appends img=1 and goes through uploadFile,
 * which builds a multipart body holding the id, the JSON and the file; postData then sends that
 * body on a fresh AndroidHttpClient. Otherwise doPost sends the JSON as a single form field and
 * appends img=0 itself. Every route logs the server's reply body and returns the HTTP status code;
 * when no status is obtained, doPost returns 0 and the multipart route returns -1.
 */
package com.zalvilor.coordinaterecorder.server;

import android.net.http.AndroidHttpClient;

import com.zalvilor.coordinaterecorder.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** Upload the file to the server
 */

public class FileUpload {

	private static final String TAG = "FileUpload";
	/**
	 * Form field names the server receives; FILE_DATA carries the JSON in both the form post and
	 * the multipart body.
	 */
	private static final String UPLOADED_FILE = "uploaded_file";
	private static final String FILE_NAME = "filename";
	private static final String FILE_DATA = "file_data";
	
	/**
	 * Only static methods are offered, so no instance is ever created.
	 */
	private FileUpload(){}
	
	/** Post data to the server
	 * @param jsonObject json object to be send to the server
	 * @param id id of marker to be uploaded
	 * @param path file to be sent to the server
	 * @param urlServer path to be posted the data
	 * @param sendPic true if file needs to be sent to the server
	 * @return the status code of the post action
	 */
	public static int doUpload(String jsonObject, String id, String path, String urlServer, boolean sendPic){
	    
	    int responseCode = 0;
	    
	    // A null or empty path, or sendPic false, falls back to the JSON-only post; for example,
	    // path "" with sendPic true still calls doPost.
	    if (path != null && !"".equals(path) && sendPic){
	        // The img=1 flag is appended here while doPost appends img=0 itself, so urlServer
	        // arrives without either flag.
	        responseCode = uploadFile(jsonObject, id, path, urlServer+"&img=1");
	    }
	    else {
	        responseCode = doPost(jsonObject, urlServer);
	    }
	    
		return responseCode;
	}
	
	/**
	 * Sends data to the server
	 * @param jsonObject json object to be send to the server
	 * @param urlString path to be posted the data
	 * @return the response code
	 */
	public static int doPost(String jsonObject, String urlString) {

	    HttpResponse response = null;
		try {
			
		    HttpClient httpclient = new DefaultHttpClient();
			
			// The flag is joined with '&', so it extends a query string that the caller's URL
			// already has.
			urlString += "&img=0"; //indicate that an image is not being posted
			
		    //set up the post
		    HttpPost httppost = new HttpPost(urlString);
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair(FILE_DATA, jsonObject));
		    // The body is form-urlencoded with one field, file_data, holding the JSON encoded as
		    // UTF-8.
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    
		    //post!
		    response = httpclient.execute(httppost);
		    
		    //receive the response
		    HttpEntity entity = response.getEntity();

		    if (entity != null) {

		        InputStream instream = entity.getContent();

		        try {

					// The reply is read line by line only for the debug log; line breaks are
					// dropped and the text is not returned.
					BufferedReader reader = 
						new BufferedReader(new InputStreamReader(instream));
					String line = reader.readLine();
					String responseString = "";
					while (line != null) {
						responseString += line;
						line = reader.readLine();
					}
					reader.close();
					Log.d(TAG, responseString);

		        } finally {
		            instream.close();
		        }
		    }

			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, e.getMessage());
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}

		// response stays null when execute threw, so a network failure is reported as 0 rather
		// than as an HTTP code.
		int responseCode = 0;
		if (response != null) {
			responseCode = response.getStatusLine().getStatusCode();
		}
		
		return responseCode;
	}

	/** 
	 * Uploads a file to the server
	 * @param jsonObject object to be send to the server
	 * @param id object identifier
	 * @param path file to be send to the server
	 * @param urlServer server url
	 * @return the response code
	 */
	private static int uploadFile(String jsonObject, String id, String path, String urlServer){

		// Stays -1 when building a part or postData fails; any exception here is logged and
		// swallowed.
		int response = -1;
		
		MultipartEntity data = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		try{
			// The id goes into the filename part; String.valueOf turns a null id into the text
			// "null" rather than failing.
			data.addPart(FILE_NAME, new StringBody(String.valueOf(id)));
			data.addPart(FILE_DATA, new StringBody(jsonObject, Charset.forName("UTF-8")));
			data.addPart(UPLOADED_FILE, new FileBody(new File(path)));
			response = postData(data, urlServer);
		} catch (Exception e){
			Log.d(TAG, e.getMessage());
		}
		
		return response;
	}
	
	/**
	 * Posts a prepared multipart entity and returns its status code, or -1. A new
	 * AndroidHttpClient is made per call and closed in finally, however the call ends. The status
	 * is read only after the whole body has been turned into a string, so an IOException while
	 * reading the body also leaves -1 even though the server answered.
	 */
	private static int postData(MultipartEntity data, String url) {

		int resp = -1;
		AndroidHttpClient httpClient = null;
		
		try {

			Log.d(TAG,"Post URL is " + url);
			
			// Setting up the post to the target url
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(data);

			// Executing the post
			httpClient=AndroidHttpClient.newInstance("CoordinateRecorder");
			HttpResponse hresp = httpClient.execute(httpPost);

			// Analyze the result
			String responseString = EntityUtils.toString(hresp.getEntity());
			Log.d(TAG, responseString);
			
			resp = hresp.getStatusLine().getStatusCode();
			
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (httpClient != null)
				httpClient.close();
		}

		return resp;
	}

}
