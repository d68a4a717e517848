/*
 * Holds process-wide state behind static accessors: the SharedPreferences, a login state mirrored
 * into them, a location manager and a count of active download threads. onCreate must run before
 * the static getters are used, since it stores the instance, opens the preferences, restores the
 * state from the saved logged-in flag and creates the connectivity and location managers.
 * setAppState writes through to the preferences so the state survives a restart.
 */
package com.zalvilor.coordinaterecorder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;

import com.zalvilor.coordinaterecorder.utils.Log;
import com.zalvilor.coordinaterecorder.utils.MapMakerLocationManager;

/**
 *
 *	MapMaker class wrapper for Application style. Enables static getAppContext
 * 	method. 
 *	
 */
public class MapMakerApplication extends Application {
	
	private static final String TAG = "MapMakerApplication";
	private static MapMakerApplication instance = null;
	/**
	 * Changed only in the synchronized methods below, so threadStart and threadStop calls from
	 * different threads do not lose counts; each start is expected to be matched by one stop.
	 */
	private int downloaders = 0;
	private static LayoutInflater mInflater = null;
	
	public synchronized void threadStart() {
		this.downloaders++;
		Log.d(TAG, "Added thread. There are now " + downloaders + " active");
	}
	
	public synchronized void threadStop() {
		this.downloaders--;
		Log.d(TAG, "Stopped thread. There are now " + downloaders + " active");
	}
	
	/**
	 * Gives true for any nonzero count, so two starts and one stop still report downloading.
	 */
	public synchronized boolean isDownloading() {
		if (downloaders == 0) {
			return false;
		}
		return true;
	}
	
	public static MapMakerApplication getInstance() {
		if (instance == null) instance = new MapMakerApplication();
		return instance;
	}

	public static Context getAppContext() {
		return MapMakerApplication.getInstance().getApplicationContext();
	}
	
	public static LayoutInflater getInflater(){
		// Fetched on the first call and cached in a static field, so later calls return the same
		// inflater.
		if (mInflater == null) mInflater = (LayoutInflater) 
				MapMakerApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return mInflater;
	}
	
	public static enum AppState {EDIT, LOGGED_IN, LOGGED_OUT};
	
	//saving state of preferences between sessions
	private static SharedPreferences mSharedPref;
	//current state of the app
	private static AppState mAppState;
	

	
	//Connectivity manager
		private ConnectivityManager mCm;
		
		@Override
		public void onCreate() {
			super.onCreate();
			instance = this;
			// initialize my SharedPreferences
			mSharedPref = getSharedPreferences(Consts.PREF_FILE, Context.MODE_PRIVATE);
			// A missing key falls back to false, so a first launch starts LOGGED_OUT.
			if (mSharedPref.getBoolean(Consts.PREF_LOGGED_IN, false) == true) setAppState(AppState.LOGGED_IN);
			else setAppState(AppState.LOGGED_OUT);
			
			// initialize connectivity manager
			mCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            //launch location manager
            mMMLocationManager = new MapMakerLocationManager(this);

		}
		
		public static SharedPreferences getPreferences(){
			return mSharedPref;
		}
		
		public static AppState getAppState(){
			return mAppState;
		}
		
		public static void setAppState(AppState state){
			mAppState = state;
			// Only LOGGED_OUT stores false; EDIT and LOGGED_IN both store true, so an app left in
			// EDIT comes back as LOGGED_IN. commit writes synchronously before returning.
			mSharedPref.edit().putBoolean(Consts.PREF_LOGGED_IN, mAppState == AppState.LOGGED_OUT? false: true).commit();
		}
		
		public boolean isConnected() {
			NetworkInfo activeNetwork = mCm.getActiveNetworkInfo();
			// getActiveNetworkInfo gives null when no network is active, which is checked first to
			// avoid a NullPointerException.
			return (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());
		}

    //location manager
    private static MapMakerLocationManager mMMLocationManager;

    public static MapMakerLocationManager getLocationManager(){
        return mMMLocationManager;
    }
}
