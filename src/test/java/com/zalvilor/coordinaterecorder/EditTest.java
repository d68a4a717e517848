package com.zalvilor.coordinaterecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.coordinaterecorder.activities.MarkersActivity;
import com.zalvilor.coordinaterecorder.activities.PanosActivity;
import com.zalvilor.coordinaterecorder.utils.FileManager;
import com.zalvilor.coordinaterecorder.views.CustomImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 13: open an item's picture, set a panorama's angle, give a new picture, upload. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

	@Rule
	public StubServer server = new StubServer();
	private MediaStoreStandIn mMedia;

	@Before
	public void signIn() throws Exception {
		new ItemsTest().signIn();
		mMedia = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	private static AlertDialog tap(Activity screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.map);
		list.performItemClick(null, row, row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The first item that the server keeps in a file of its data folder. */
	private JSONObject stored(String file) throws Exception {
		return new org.json.JSONArray(new String(Files.readAllBytes(new File(server.data, file).toPath()))).getJSONObject(0);
	}

	/** Runs the crop screen that the app started and hands its result back; returns the cropped file. */
	private static File crop(Activity screen) {
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		CropImage crop = Robolectric.buildActivity(CropImage.class, request).setup().get();
		Intent result = shadowOf(crop).getResultIntent();
		shadowOf(screen).receiveResult(request, shadowOf(crop).getResultCode(), result);
		return new File(result.getStringExtra(CropImage.IMAGE_PATH));
	}

	private static void upload(Activity screen, int action) throws Exception {
		screen.onOptionsItemSelected(new RoboMenuItem(action));
		StubServer.waitFor(() -> !MapMakerApplication.getInstance().isDownloading());
	}

	@Test
	public void dragsAPanoramasAngleAndUploadsIt() throws Exception {
		server.seed("panoramas.json", "[" + ItemsTest.pano("p1", 0.1, "Cat") + "]");
		server.seed("panoimage/p1.png", StubServer.png(400, 100, 0x808080));
		PanosActivity screen = ItemsTest.open(R.id.panoramas, PanosActivity.class);

		AlertDialog dialog = tap(screen, 0);
		CustomImageView image = (CustomImageView) dialog.findViewById(R.id.imageview);
		StubServer.waitFor(() -> image.getDrawable() != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "MapMaker/panoramas/p1.png").exists());

		float x = image.getWidth() * 0.61f;
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0));
		double angle = image.getAngleFromScreen(x);
		assertNotEquals(0.0, angle, 0.001);
		assertEquals(screen.getString(R.string.angle_text, angle), ((TextView) dialog.findViewById(R.id.angle_text)).getText().toString());
		// the line has an arrow at each end
		Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
		image.draw(canvas);
		for (int i = 0; i < 2; i++)
			assertEquals(2, shadowOf(shadowOf(canvas).getDrawnPath(i)).getPoints().stream().map(p -> p.getY()).distinct().count());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		upload(screen, R.id.action_upload_panos);
		assertEquals(angle, stored("panoramas.json").getDouble("angleOffset"), 0.001);
		assertEquals(angle, new FileManager<>(screen).getPanoramaMarkers().get(0).getPanoCenter(), 0.001);

		// laid out again at another width, the middle of the picture is still 0 degrees
		int height = MeasureSpec.makeMeasureSpec(image.getHeight(), MeasureSpec.EXACTLY);
		image.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), height);
		image.layout(0, 0, 200, image.getHeight());
		assertEquals(0.0, image.getAngleFromScreen(100), 0.001);
	}

	@Test
	public void givesAnIdMarkerAPictureFromTheGallery() throws Exception {
		server.seed("markers.json", "[" + ItemsTest.marker("m\u00fc", 0.1, "Cat").replace("m\u00fc.png", "m1.png") + "]");
		server.seed("markerpics/m1.png", StubServer.png(8, 8, 0xcc0000));
		MarkersActivity screen = ItemsTest.open(R.id.markers, MarkersActivity.class);

		AlertDialog dialog = tap(screen, 0);
		ImageView preview = (ImageView) dialog.findViewById(R.id.picture_preview);
		StubServer.waitFor(() -> preview.getDrawable() != null);
		dialog.findViewById(R.id.associate_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File chosen = new File(Environment.getExternalStorageDirectory(), "chosen.png");
		Files.write(chosen.toPath(), StubServer.png(30, 20, 0x00aa00));
		Uri uri = Uri.parse("content://media/external/images/media/7");
		mMedia.paths.put(uri, chosen.getPath());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		File cropped = crop(screen);

		upload(screen, R.id.action_upload_markers);
		String path = stored("markers.json").getString("path");
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), Files.readAllBytes(new File(server.data, path).toPath()));
		assertTrue(new FileManager<>(screen).getMetaioMarkers().get(0).getPicPath().endsWith(path));
	}

	@Test
	public void givesAnOverlayAPhotoAfterACancelledOne() throws Exception {
		server.seed("mapoverlays.json", "[" + ItemsTest.overlay("o1", 0.1, "Cat") + "]");
		server.seed("maps/o1.png", StubServer.png(8, 8, 0xcc0000));
		PanosActivity screen = ItemsTest.open(R.id.panoramas, PanosActivity.class);

		tap(screen, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		shadowOf(screen).receiveResult(capture, Activity.RESULT_CANCELED, null);
		upload(screen, R.id.action_upload_panos);
		assertEquals(screen.getString(R.string.no_changes), ShadowToast.getTextOfLatestToast());

		// the camera app saves its photo where it was asked to
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		Files.write(photo.toPath(), StubServer.png(40, 30, 0x0000aa));
		mMedia.paths.put((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), photo.getPath());
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
		File cropped = crop(screen);

		upload(screen, R.id.action_upload_panos);
		String path = stored("mapoverlays.json").getString("path");
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), Files.readAllBytes(new File(server.data, path).toPath()));
	}

	@Test
	public void othersItemsCannotBeChanged() throws Exception {
		server.seed("panoramas.json", "[" + ItemsTest.pano("p2", 0.1, "Dan") + "]");
		server.seed("mapoverlays.json", "[" + ItemsTest.overlay("o2", 0.2, "Dan") + "]");
		PanosActivity screen = ItemsTest.open(R.id.panoramas, PanosActivity.class);

		AlertDialog pano = tap(screen, 1);
		assertEquals(View.GONE, pano.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		pano.dismiss();
		assertEquals(pano, tap(screen, 0));
	}
}
