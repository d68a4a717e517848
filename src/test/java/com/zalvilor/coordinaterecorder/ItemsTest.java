/*
 * Robolectric tests of the panoramas and ID markers screens, run against the stub server that the
 * StubServer rule starts fresh for each test. Each test seeds JSON files into the server's data
 * folder, then calls open(), which taps an entry on the home screen, builds the screen that entry
 * starts and waits until the app stops downloading. rows() then reads the screen's list as
 * strings. Before each test, signIn mounts storage, places the phone at 0,0 and signs Cat up.
 * Every item the builders make sits at longitude 0, so its latitude alone sets its distance from
 * the phone.
 */
package com.zalvilor.coordinaterecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.zalvilor.coordinaterecorder.activities.MarkersActivity;
import com.zalvilor.coordinaterecorder.activities.PanosActivity;
import com.zalvilor.coordinaterecorder.activities.PrefsActivity;
import com.zalvilor.coordinaterecorder.utils.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8, 9, 14 and 15 (and 5, the limit): the panoramas and ID markers screens. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

	/**
	 * Each test gets its own server and data folder, so files seeded in one test never reach
	 * another.
	 */
	@Rule
	public StubServer server = new StubServer();

	static String pano(String id, double lat, String owner) {
		return "{\"id\":\"" + id + "\",\"position\":{\"lat\":" + lat + ",\"lon\":0},\"angle\":0,\"path\":\"panoimage/" + id
				+ ".png\",\"status\":\"inner\",\"angleOffset\":0,\"pitch\":0,\"cameraAlt\":0,\"neighbors\":[],"
				+ "\"owner\":\"" + owner + "\",\"ownerEmail\":\"" + owner.toLowerCase() + "@example.com\"}";
	}

	/**
	 * Builds one ID marker as JSON in the same shape as a panorama. Altitude, width and metaioid
	 * are fixed, and the picture path is under markerpics/.
	 */
	static String marker(String id, double lat, String owner) {
		return "{\"id\":\"" + id + "\",\"position\":{\"lat\":" + lat + ",\"lon\":0},\"angle\":0,\"path\":\"markerpics/" + id
				+ ".png\",\"altitude\":1,\"width\":2,\"metaioid\":3,\"owner\":\"" + owner + "\",\"ownerEmail\":\""
				+ owner.toLowerCase() + "@example.com\"}";
	}

	/**
	 * Unlike the other builders, an overlay gives its position as an "anchor" array [lat,0], not a
	 * position object. Its picture path maps/<id>.png is the file the first test seeds.
	 */
	static String overlay(String id, double lat, String owner) {
		return "{\"id\":\"" + id + "\",\"anchor\":[" + lat + ",0],\"width\":10,\"height\":5,\"mapBearing\":0,\"path\":\"maps/"
				+ id + ".png\",\"owner\":\"" + owner + "\",\"ownerEmail\":\"" + owner.toLowerCase() + "@example.com\"}";
	}

	/** The phone is at 0,0 and has its storage card; Cat is signed in. */
	@Before
	public void signIn() throws Exception {
		// Storage must be mounted, because the first test reads the downloaded overlay picture
		// from MapMaker/maps under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No coordinates are set, so the fix stays at Location's default of 0,0. Only its time is
		// set, to the current time.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) MapMakerApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// signUp waits for the server to accept Cat and then sets the app state to LOGGED_IN.
		StubServer.signUp("cat@example.com", "Cat");
	}

	/** Taps an entry of the home screen and builds the screen that it starts. */
	static <T extends Activity> T open(int entry, Class<T> screen) throws Exception {
		// Each call launches a new home screen, so the test can call open() several times and get
		// a fresh screen each time.
		Activity home = AppTest.launch().get();
		home.findViewById(entry).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Reading the rows before the download ends would see an incomplete list.
		StubServer.waitFor(() -> !MapMakerApplication.getInstance().isDownloading());
		return activity;
	}

	static List<String> rows(Activity screen) {
		// The list's items are plain strings such as "Panorama near (Cat)". The cast fails if the
		// adapter holds anything else.
		ListView list = (ListView) screen.findViewById(R.id.map);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add((String) list.getItemAtPosition(i));
		return rows;
	}

	@Test
	public void panoramasAndOverlaysNearestFirstKeptOnThePhone() throws Exception {
		// The three panoramas lie at latitudes 2, 1 and 0.1, so they are seeded in an order that
		// is not their distance order.
		server.seed("panoramas.json", "[" + pano("far", 2, "Cat") + "," + pano("mid", 1, "Dan") + "," + pano("near", 0.1, "Cat") + "]");
		server.seed("mapoverlays.json", "[" + overlay("o1", 0.2, "Dan") + "]");
		byte[] picture = StubServer.png(4, 2, 0x3366cc);
		server.seed("maps/o1.png", picture);

		PanosActivity screen = open(R.id.panoramas, PanosActivity.class);
		List<String> all = rows(screen);
		// The overlay comes first, even though panorama "near" (0.1) is closer than the overlay
		// (0.2). The panoramas then follow in distance order: 0.1, 1, 2.
		assertEquals("[Map overlay o1 (Dan), Panorama near (Cat), Panorama mid (Dan), Panorama far (Cat)]", all.toString());
		// The overlay's picture must be stored on the phone byte for byte.
		assertArrayEquals(picture, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "MapMaker/maps/o1.png").toPath()));
		// FileManager keeps the three panoramas. The overlay is not counted among them.
		assertEquals(3, new FileManager<>(screen).getPanoramaMarkers().size());

		// refused by the server, or offline, the lists come back from the phone
		server.seed("sessions.json", "{}");
		assertEquals(all, rows(open(R.id.panoramas, PanosActivity.class)));
		assertEquals(screen.getString(R.string.couldnt_reach_server), ShadowToast.getTextOfLatestToast());
		// With no active network the phone counts as offline. The list still comes from what was
		// kept on the phone, and the toast changes to need_internet.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(all, rows(open(R.id.panoramas, PanosActivity.class)));
		assertEquals(screen.getString(R.string.need_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void idMarkersUpToTheLimitSetInSettings() throws Exception {
		// m-near (0.5) is nearer than m-far (3), so with a limit of 1 only m-near should show.
		server.seed("markers.json", "[" + marker("m-far", 3, "Cat") + "," + marker("m-near", 0.5, "Dan") + "]");

		// The limit is set through the settings screen's own preference, so it is stored where the
		// markers screen reads it.
		PreferenceActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference(Consts.LIMIT)).setText("1");

		MarkersActivity screen = open(R.id.markers, MarkersActivity.class);
		assertEquals("[ID marker m-near (Dan)]", rows(screen).toString());

		// there are no overlays kept: clearing still empties the markers
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
		assertEquals(0, rows(screen).size());
		assertTrue(new FileManager<>(screen).getMetaioMarkers().isEmpty());
	}
}
