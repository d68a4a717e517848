/*
 * Tests of sign-up, sign-out and sign-in, run from the home screen menu against the stub server.
 * openLogin picks the menu item and builds the LoginActivity that home started for a result.
 * finishLogin waits until that screen finishes, then hands its result code and intent back to
 * home, as the platform would. The first test goes through a whole account: sign up, sign out,
 * then sign in again with remember me. The second test checks the refusals: empty fields, a wrong
 * password and an e-mail already taken.
 */
package com.zalvilor.coordinaterecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvilor.coordinaterecorder.activities.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: sign in, sign up and sign out from the home screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public StubServer server = new StubServer();

	/** Opens the sign-in screen from the home menu. */
	private static LoginActivity openLogin(Activity home) {
		// Home starts the sign-in screen for a result, so the test takes it from the
		// started-for-result queue rather than from the plain started activities.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/**
	 * Fills the name, e-mail and password fields. For a sign-in the test passes an empty name.
	 */
	private static LoginActivity openLogin(Activity home, String name, String email, String password) {
		LoginActivity login = openLogin(home);
		((EditText) login.findViewById(R.id.reg_fullname)).setText(name);
		((EditText) login.findViewById(R.id.reg_email)).setText(email);
		((EditText) login.findViewById(R.id.reg_password)).setText(password);
		return login;
	}

	/** Hands the sign-in screen's result back to the home screen once it is done. */
	private static void finishLogin(Activity home, LoginActivity login) throws Exception {
		// The screen finishes only after the server has answered in the background, so the looper
		// is pumped until it does.
		StubServer.waitFor(login::isFinishing);
		ShadowActivity shadow = shadowOf(login);
		// Delivers the sign-in screen's result code and data to home's onActivityResult.
		shadowOf(home).receiveResult(new Intent(home, LoginActivity.class), shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void signsUpSignsOutAndSignsInAgainRemembered() throws Exception {
		Activity home = AppTest.launch().get();

		LoginActivity signup = openLogin(home, "Ann", "ann@example.com", "pw1");
		signup.findViewById(R.id.signup_button).performClick();
		finishLogin(home, signup);
		assertEquals(MapMakerApplication.AppState.LOGGED_IN, MapMakerApplication.getAppState());
		assertEquals("Ann", MapMakerApplication.getPreferences().getString("owner", null));
		// The menu is built again after signing in, so the logout entry must show up once the app
		// is LOGGED_IN.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_logout));

		// sign out: the server ends the session and the user data is wiped
		String token = MapMakerApplication.getPreferences().getString("userToken", null);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		// Sign-out runs in the background, so the test waits for the state to change rather than
		// checking it at once.
		StubServer.waitFor(() -> MapMakerApplication.getAppState() == MapMakerApplication.AppState.LOGGED_OUT);
		assertFalse(MapMakerApplication.getPreferences().contains("userToken"));
		// server.data is the folder the server writes to. After sign-out its sessions.json must no
		// longer contain Ann's token.
		assertFalse(new String(java.nio.file.Files.readAllBytes(new java.io.File(server.data, "sessions.json").toPath())).contains(token));

		// sign in with remember me: the next sign-in screen is filled in
		LoginActivity signin = openLogin(home, "", "ann@example.com", "pw1");
		((CheckBox) signin.findViewById(R.id.reg_remember)).setChecked(true);
		signin.findViewById(R.id.signin_button).performClick();
		finishLogin(home, signin);
		assertEquals(MapMakerApplication.AppState.LOGGED_IN, MapMakerApplication.getAppState());
		// A fresh sign-in screen must come up with the remembered e-mail and the remember box
		// already ticked.
		LoginActivity again = openLogin(home);
		assertEquals("ann@example.com", ((EditText) again.findViewById(R.id.reg_email)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.reg_remember)).isChecked());
	}

	@Test
	public void refusesEmptyFieldsWrongPasswordAndTakenEmail() throws Exception {
		// Bob's password is "secret", the one StubServer.signUp always uses. signUp leaves the app
		// LOGGED_IN, so the next line sets it back to LOGGED_OUT.
		StubServer.signUp("bob@example.com", "Bob");
		MapMakerApplication.setAppState(MapMakerApplication.AppState.LOGGED_OUT);
		Activity home = AppTest.launch().get();

		LoginActivity login = openLogin(home, "", "bob@example.com", "");
		login.findViewById(R.id.signin_button).performClick();
		// The toast is checked without waiting, so it must already be shown when the click
		// returns.
		assertEquals(login.getString(R.string.cannot_empty), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.reg_password)).setText("wrong");
		login.findViewById(R.id.signin_button).performClick();
		// The test waits for the server's refusal, whose toast text starts with "Could not sign
		// in". It then checks the full formatted message.
		StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not sign in"));
		assertEquals(login.getString(R.string.couldnt_signin, "wrong e-mail or password"), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.reg_fullname)).setText("Other Bob");
		login.findViewById(R.id.signup_button).performClick();
		StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not sign up"));
		assertFalse(login.isFinishing());
		assertEquals(MapMakerApplication.AppState.LOGGED_OUT, MapMakerApplication.getAppState());
	}
}
