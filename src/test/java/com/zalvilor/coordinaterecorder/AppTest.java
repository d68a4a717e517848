package com.zalvilor.coordinaterecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.zalvilor.coordinaterecorder.activities.AboutActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the app starts from its launcher; jobs 5 and 6: settings and about. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Rule
	public StubServer server = new StubServer();

	/** Starts the activity that the manifest names as the launcher. */
	public static ActivityController<Activity> launch() throws Exception {
		MapMakerApplication app = MapMakerApplication.getInstance();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<Activity> cls = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(cls, launcher).setup();
	}

	@Test
	public void startsSignedOutAndAsksToSignIn() throws Exception {
		Activity home = launch().get();
		assertEquals(MapMakerApplication.AppState.LOGGED_OUT, MapMakerApplication.getAppState());

		// the Play services check ran on resume and shows the library's dialog
		assertNotNull(ShadowDialog.getLatestDialog());

		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_login));
		assertNull(menu.findItem(R.id.action_logout));
		assertNotNull(menu.findItem(R.id.settings));

		home.findViewById(R.id.panoramas).performClick();
		assertEquals(home.getString(R.string.please_signin), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void restoresTheSignedInStateAndShowsWhoInAbout() throws Exception {
		StubServer.signUp("dan@example.com", "Dan");
		MapMakerApplication.setAppState(MapMakerApplication.AppState.LOGGED_OUT);
		MapMakerApplication.getPreferences().edit().putBoolean(Consts.PREF_LOGGED_IN, true).commit();
		MapMakerApplication.getInstance().onCreate();
		Activity home = launch().get();

		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_logout));
		home.onOptionsItemSelected(menu.findItem(R.id.about));
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(home.getString(R.string.app_name), ((TextView) about.findViewById(R.id.title)).getText().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		assertEquals("Signed in as Dan", ((TextView) about.findViewById(R.id.user)).getText().toString());
	}
}
