package com.zalvilor.coordinaterecorder.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zalvilor.coordinaterecorder.MapMakerApplication;
import com.zalvilor.coordinaterecorder.R;
import com.zalvilor.coordinaterecorder.utils.Log;

/**
 * Shows the app's name, its version and who is signed in.
 */
public class AboutActivity extends Activity {

	private static final String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText(getString(R.string.version, version));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}

		if (MapMakerApplication.getAppState() != MapMakerApplication.AppState.LOGGED_OUT) {
			String owner = MapMakerApplication.getPreferences().getString("owner", "");
			((TextView) findViewById(R.id.user)).setText(getString(R.string.loggedas, owner));
		}
	}
}
