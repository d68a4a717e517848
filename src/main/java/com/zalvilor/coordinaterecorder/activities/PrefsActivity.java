package com.zalvilor.coordinaterecorder.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalvilor.coordinaterecorder.Consts;
import com.zalvilor.coordinaterecorder.R;

/**
 * Settings, kept in the preferences file that the rest of the app reads.
 */
public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Consts.PREF_FILE);
		addPreferencesFromResource(R.xml.preferences);
	}
}
