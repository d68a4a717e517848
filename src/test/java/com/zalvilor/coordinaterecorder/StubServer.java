/*
 * A JUnit rule around a Python stub server. before() makes a fresh temporary data folder, starts
 * stubs/mapserver.py on it and polls until mapserver.example:80 accepts a connection. after()
 * stops the process. Tests seed files into data and read the files the server writes there.
 * waitFor pumps the main looper until a condition holds, and signUp uses it to register a user
 * without opening any screen.
 */
package com.zalvilor.coordinaterecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvilor.coordinaterecorder.server.RegistrationManager;
import com.zalvilor.coordinaterecorder.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;

/** Runs stubs/mapserver.py on a fresh data folder for one test, and waits for the app's work. */
public class StubServer extends ExternalResource {

	public File data;
	private Process mProcess;

	@Override
	protected void before() throws Exception {
		data = Files.createTempDirectory("mapserver").toFile();
		// inheritIO sends the server's output to the test's own output. The script path is
		// relative, so it is resolved against the test process's working directory.
		mProcess = new ProcessBuilder("python3", "stubs/mapserver.py", data.getPath()).inheritIO().start();
		// The rule waits at most 100 tries of 50 ms, about 5 seconds. The first connection that
		// opens ends the wait, and try-with-resources closes it.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("mapserver.example", 80)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IOException("stub server did not start");
	}

	@Override
	protected void after() {
		mProcess.destroy();
		try {
			// The rule waits for the process to end before returning. If the wait is interrupted,
			// the interrupt flag is set again so it is not lost.
			mProcess.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Writes a file of the data folder, e.g. markers.json or a picture. */
	public void seed(String name, byte[] content) throws IOException {
		File f = new File(data, name);
		// Creates any subfolders the name needs, such as maps/ for "maps/o1.png".
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
	}

	public void seed(String name, String content) throws IOException {
		seed(name, content.getBytes(StandardCharsets.UTF_8));
	}

	/** A picture of one colour, as a PNG file's bytes. */
	public static byte[] png(int width, int height, int rgb) throws IOException {
		// Every pixel gets the same colour. For example, png(4, 2, 0x3366cc) fills 8 pixels.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds, while the app's background tasks work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The loop tries up to 400 times with 25 ms sleeps, about 10 seconds plus the time spent
		// idling. Each idle() runs the main-thread work that is queued, such as a background
		// task's result. The final assertTrue checks the condition one more time and fails with
		// "timed out".
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.call());
	}

	/** Signs a new user up through RegistrationManager, as LoginActivity does, and keeps the state. */
	public static void signUp(String email, String name) throws Exception {
		// The flag is a one-element array, so the anonymous listener can set it from inside.
		final boolean[] done = { false };
		new RegistrationManager(new Listener() {
			@Override
			public void onSignupSuccessful(String userId) {
				done[0] = true;
			}
		}, new String[] { email, "secret", name }).execute(Utils.Task.SIGNUP);
		waitFor(() -> done[0]);
		// The app state is set by hand, because this listener does nothing when sign-up succeeds
		// except set the flag.
		MapMakerApplication.setAppState(MapMakerApplication.AppState.LOGGED_IN);
	}

	/** A listener that ignores what a test does not look at. */
	public static class Listener implements RegistrationManager.OnRegistrationListener {
		public void onLoginSuccessful(String userId) {}
		public void onLoginFailed(String error) {}
		public void onLogoutSuccessful(String userId) {}
		public void onLogoutFailed(String error) {}
		public void onSignupSuccessful(String userId) {}
		public void onSignupFailed(String error) {}
	}
}
