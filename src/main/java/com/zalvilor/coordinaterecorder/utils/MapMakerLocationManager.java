package com.zalvilor.coordinaterecorder.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zalvilor.coordinaterecorder.Consts;

/** Follows the phone's position through the platform location manager
 */
public class MapMakerLocationManager implements LocationListener {

	private static final String TAG = "MapMakerLocationManager";
	private LocationManager mLocationManager;
	private Location mCurrentLocation;

	public MapMakerLocationManager(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : mLocationManager.getProviders(true)) {
				mLocationManager.requestLocationUpdates(provider, Consts.UPDATE_INTERVAL, 0, this);
			}
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * @return the last fix, or null if the phone has none
	 */
	public Location getCurrentLocation() {
		if (mCurrentLocation == null) {
			try {
				for (String provider : mLocationManager.getProviders(true)) {
					Location l = mLocationManager.getLastKnownLocation(provider);
					if (l != null && (mCurrentLocation == null || l.getTime() > mCurrentLocation.getTime()))
						mCurrentLocation = l;
				}
			} catch (SecurityException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return mCurrentLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
