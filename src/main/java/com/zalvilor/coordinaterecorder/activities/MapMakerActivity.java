/*
 * Serves as the home screen: two panels open the panorama and ID-marker screens, but only while
 * the application-wide state is LOGGED_IN, and otherwise show a sign-in toast. The options menu is
 * chosen from that same state and is rebuilt through invalidateOptionsMenu after a successful
 * login result, after either logout outcome and on every resume. Login runs LoginActivity for a
 * result, while logout starts a RegistrationManager task whose outcome arrives through the
 * OnRegistrationListener callbacks at the bottom.
 */
package com.zalvilor.coordinaterecorder.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvilor.coordinaterecorder.Consts;
import com.zalvilor.coordinaterecorder.MapMakerApplication;
import com.zalvilor.coordinaterecorder.R;
import com.zalvilor.coordinaterecorder.server.RegistrationManager;
import com.zalvilor.coordinaterecorder.utils.Utils;

/**
 * This class serves all the MapMaker homepage.
 */

public class MapMakerActivity extends Activity implements RegistrationManager.OnRegistrationListener {

	private static final String TAG = "MapMakerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// setupViews must follow setContentView, because findViewById only finds views in the
		// layout that has been inflated.
		setupViews();
	}

	public void setupViews() {

		LinearLayout panoramas = (LinearLayout) findViewById(R.id.panoramas);
		panoramas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPanoramas();
			}
		});

		LinearLayout markers = (LinearLayout) findViewById(R.id.markers);
		markers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickIDMarkers();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only RESULT_OK from the login request changes the state, so a cancelled login leaves
		// state and menu as they were; other request codes go to the superclass.
		case Consts.DO_LOGIN: // login request
			if (resultCode == RESULT_OK) {
				MapMakerApplication.setAppState(MapMakerApplication.AppState.LOGGED_IN);
				// Makes onCreateOptionsMenu run again, so the logged-in menu replaces the
				// logged-out one.
				invalidateOptionsMenu();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = true;

		switch (MapMakerApplication.getAppState()) {
		case LOGGED_IN:
			getMenuInflater().inflate(R.menu.main_loggedin, menu);
			break;
		case LOGGED_OUT:
			getMenuInflater().inflate(R.menu.main_loggedout, menu);
			break;
		default:
			// Any other state shows no menu, because returning false from onCreateOptionsMenu
			// keeps it hidden.
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, PrefsActivity.class));
			break;
		case R.id.about:
			onClickAbout();
			break;
		case R.id.action_login:
			onClickLogin();
			break;
		case R.id.action_logout:
			onClickLogout();
			break;
		default:
			// Ids not handled here go to the superclass, whose return value tells whether the item
			// was consumed.
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	private void onClickLogin() {
		Intent login = new Intent(this, LoginActivity.class);
		startActivityForResult(login, Consts.DO_LOGIN);
	}

	private void onClickLogout() {
		Toast.makeText(this, "logging out", Toast.LENGTH_SHORT).show();
		// The stored token defaults to an empty string when none is saved; this activity is passed
		// as the first argument, and the logout outcome reaches onLogoutSuccessful or
		// onLogoutFailed.
		RegistrationManager rm = new RegistrationManager(this, new String[] { MapMakerApplication.getPreferences().getString("userToken", "") });
		rm.execute(Utils.Task.LOGOUT);

	}

	private void onClickPanoramas() {

		if (MapMakerApplication.getAppState() == MapMakerApplication.AppState.LOGGED_IN) {
			Intent showPanoramas = new Intent(this, PanosActivity.class);
			startActivity(showPanoramas);
		} else {
			Toast.makeText(this, getString(R.string.please_signin), Toast.LENGTH_SHORT).show();
		}
	}

	private void onClickIDMarkers() {
		if (MapMakerApplication.getAppState() == MapMakerApplication.AppState.LOGGED_IN) {
			Intent showIDMarkers = new Intent(this, MarkersActivity.class);
			startActivity(showIDMarkers);
		} else {
			Toast.makeText(this, getString(R.string.please_signin), Toast.LENGTH_SHORT).show();
		}

	}

	private void onClickAbout() {
		startActivity(new Intent(this, AboutActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the menu on every return to this screen, since the app state may have changed
		// while another activity was in front.
		invalidateOptionsMenu();

		// The Maps check runs only when the Play services check returns true.
		if (Utils.checkGooglePlayServices(this))
			Utils.checkGoogleMaps(this);
	}

	@Override
	public void onLoginSuccessful(String sessionId) {}// don't check for login

	@Override
	public void onLoginFailed(String msg) {
		Log.e(TAG, "error while logging in: " + msg);
		// A failed login wipes the stored user data and forces the state to LOGGED_OUT.
		Utils.wipeUserData();
		MapMakerApplication.setAppState(MapMakerApplication.AppState.LOGGED_OUT);
	}

	@Override
	public void onLogoutSuccessful(String result) {
		// Both logout outcomes wipe local user data and rebuild the menu, so a server-side failure
		// still clears the user's data on the device.
		Utils.wipeUserData();
		invalidateOptionsMenu();
	}

	@Override
	public void onLogoutFailed(String msg) {
		Log.e(TAG, "error while logging out: " + msg);
		Utils.wipeUserData();
		invalidateOptionsMenu();
	}

	@Override
	public void onSignupSuccessful(String sessionId) {}// don't check for signup

	@Override
	public void onSignupFailed(String msg) {
		Log.e(TAG, "error while signin up: " + msg);
	}
}
