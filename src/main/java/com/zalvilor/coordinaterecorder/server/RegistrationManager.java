/*
 * Runs one login, logout or signup request against the map server off the UI thread and reports
 * the outcome to a listener. doInBackground picks the action from the Task passed to execute. It
 * sends a GET through GetRequest.getHTML, parses the JSON reply and, on success, stores session
 * values in the application's shared preferences. The outcome is left in mUserId and mError, which
 * onPostExecute reads back on the UI thread to choose the success or failure callback. The data
 * array is positional: email, password and, for signup, a name; for logout it holds only the user
 * id.
 */
package com.zalvilor.coordinaterecorder.server;

import android.os.AsyncTask;

import com.zalvilor.coordinaterecorder.MapMakerApplication;
import com.zalvilor.coordinaterecorder.utils.Log;
import com.zalvilor.coordinaterecorder.utils.Utils.Task;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Class for doing the login, logout, and sign up actions in the background
 */
public class RegistrationManager extends AsyncTask<Task, Void, Void> {

    /** Defines callbacks for these registration actions 
     */
    public interface OnRegistrationListener {
    	void onLoginSuccessful(String userId);
    	void onLoginFailed(String error);
    	void onLogoutSuccessful(String userId);
    	void onLogoutFailed(String error);
    	void onSignupSuccessful(String userId);
    	void onSignupFailed(String error);
    }
    
    private static final String TAG = "RegistrationManager";
    /**
     * A private copy of the caller's array, so later changes to that array do not affect the
     * request.
     */
    private String[] mData;  
    private OnRegistrationListener mOnRegistrationListener;
    /**
     * Written in the background and read in onPostExecute; a non-null mUserId is the only sign of
     * success.
     */
    private String mUserId;
    /**
     * Set only when the server replies with a non-success status; network or JSON failures leave
     * it null, so the failed callback may receive null.
     */
    private String mError;
    private Task mTask;
    
    /** Constructor
     * @param listener interface for listening these callback actions
     * @param data contains identification data used in these actions (e.g. for login,
     * it must contains the e-mail and password in that order).
     */
    public RegistrationManager(OnRegistrationListener listener, String[] data){
    	mOnRegistrationListener = listener;
    	// With null data the array is empty, and the first index access in any action throws.
    	if (data == null) {
        	mData = new String[0];
    	} else {
        	mData = Arrays.copyOf(data, data.length);
    	}
    }
    
	@Override
	protected Void doInBackground(Task... params) {
		if (!isCancelled()) {
			// Only the first task is used; any further arguments are ignored.
			mTask = params[0];
			switch (mTask) {
				case LOGIN:
					mUserId = doLogin(false);
					break;
				case LOGOUT:
					mUserId = doLogout();
					break;
				case SIGNUP:
					// Signup shares the login flow; the flag only changes the path segment and
					// adds the name.
					mUserId = doLogin(true);
					break;
				default:
					Log.d(TAG, "unknown option");
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// A cancelled task gets no callback at all.
		if (!isCancelled()) {
			switch (mTask) {
				case LOGIN:
					if (mUserId != null) {
						mOnRegistrationListener.onLoginSuccessful(mUserId);
					} else {
						mOnRegistrationListener.onLoginFailed(mError);
					}
					break;
				case LOGOUT:
					if (mUserId != null) {
						mOnRegistrationListener.onLogoutSuccessful(mUserId);
					} else {
						mOnRegistrationListener.onLogoutFailed(mError);
					}
					break;
				case SIGNUP:
					if (mUserId != null) {
						mOnRegistrationListener.onSignupSuccessful(mUserId);
					} else {
						mOnRegistrationListener.onSignupFailed(mError);
					}
					break;
				default:
					Log.d(TAG, "unknown option");
			}
		}
	}
	
	/** logs in or signs up to the server
	 * @param signup true if needs to sign up, false to log in
	 * @return user token of the person who was logged in
	 */
	private String doLogin(boolean signup)
	{
		String userId = null;
		String email = mData[0];
		String password = mData[1];
		String status = signup ? "signup" : "login";
		
		try {
			// The name is read from the third data element, so "Ann Lee" is sent as &name=Ann+Lee.
			String name = signup ? "&name="+URLEncoder.encode(mData[2],"UTF-8") : "";
			
			String url = "http://mapserver.example/" + status + "/?mail="+URLEncoder.encode(email,"UTF-8")+"&passw="+URLEncoder.encode(password,"UTF-8")+name;
			// the password is left out of the log
			Log.d(TAG, "http://mapserver.example/" + status + "/?mail="+URLEncoder.encode(email,"UTF-8"));
			
			String result = GetRequest.getHTML(url);
			// A null reply leaves both userId and mError null.
			if (result != null) {
				JSONObject jobj = new JSONObject(result);
				// A reply without status, or a success reply missing sessionId, userToken or
				// owner, throws JSONException and counts as failure. Any values committed before
				// the missing key stay in the preferences.
				if (jobj.getString("status").equals("success")){
					MapMakerApplication.getPreferences().edit().putString("sessionId", jobj.getString("sessionId")).commit();
					// super is stored only when present, so an earlier stored value is kept when
					// the reply omits it.
					if (jobj.has("super")) 
						MapMakerApplication.getPreferences().edit().putBoolean("super", jobj.getBoolean("super")).commit();

					MapMakerApplication.getPreferences().edit().putString("userToken", jobj.getString("userToken")).commit();
					MapMakerApplication.getPreferences().edit().putString("ownerEmail", email).commit();
					MapMakerApplication.getPreferences().edit().putString("owner", jobj.getString("owner")).commit();
					// The returned id is the userToken, the same value just stored.
					userId = jobj.getString("userToken");
				}
				else {
					mError = jobj.getString("error");
				}
			}

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return userId;
	}
	
	/** logs the user out of the server
	 * @return user token of the person who logged out, or null if the action is unsuccessful
	 */
	private String doLogout()
	{
		// For logout, the first data element is the id sent as userId.
		String id = mData[0];
		String userId = null;
		try
		{
	        String result = GetRequest.getHTML("http://mapserver.example/logout/?userId="+URLEncoder.encode(id,"UTF-8"));
	        if (result != null)
	        {
	        	JSONObject jobj = new JSONObject(result);
	        	if (jobj.getString("status").equals("success")){
	        		// Only sessionId is cleared; userToken, owner and the other login values
	        		// remain stored.
	        		MapMakerApplication.getPreferences().edit().putString("sessionId", null).commit();
	        		// A success reply without userToken throws after sessionId has already been
	        		// cleared, so the failed callback fires with the session already gone.
	        		userId = jobj.getString("userToken");
	        	}
	        	else {
	        		mError = jobj.getString("error");
	        	}
	        }
	        
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return userId;
	}
}
