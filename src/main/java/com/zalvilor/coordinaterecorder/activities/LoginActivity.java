package com.zalvilor.coordinaterecorder.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvilor.coordinaterecorder.Consts;
import com.zalvilor.coordinaterecorder.MapMakerApplication;
import com.zalvilor.coordinaterecorder.R;
import com.zalvilor.coordinaterecorder.server.RegistrationManager;
import com.zalvilor.coordinaterecorder.utils.Utils;

/**
 * Signs the user in or up. Answers RESULT_OK once the server has accepted the user.
 */
public class LoginActivity extends Activity implements RegistrationManager.OnRegistrationListener {

	private EditText mName;
	private EditText mEmail;
	private EditText mPassword;
	private CheckBox mRemember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		mName = (EditText) findViewById(R.id.reg_fullname);
		mEmail = (EditText) findViewById(R.id.reg_email);
		mPassword = (EditText) findViewById(R.id.reg_password);
		mRemember = (CheckBox) findViewById(R.id.reg_remember);

		SharedPreferences prefs = MapMakerApplication.getPreferences();
		if (prefs.getBoolean(Consts.PREF_REMEMBER_DATA, false)) {
			mEmail.setText(prefs.getString(Consts.PREF_MAIL, ""));
			mPassword.setText(prefs.getString(Consts.PREF_PWD, ""));
			mRemember.setChecked(true);
		}

		findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(Utils.Task.LOGIN, new String[] { text(mEmail), text(mPassword) });
			}
		});

		findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(Utils.Task.SIGNUP, new String[] { text(mEmail), text(mPassword), text(mName) });
			}
		});
	}

	private static String text(EditText field) {
		return field.getText().toString().trim();
	}

	private void send(Utils.Task task, String[] data) {
		for (String field : data) {
			if (field.isEmpty()) {
				Toast.makeText(this, R.string.cannot_empty, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		new RegistrationManager(this, data).execute(task);
	}

	private void onSignedIn() {
		boolean remember = mRemember.isChecked();
		MapMakerApplication.getPreferences().edit()
				.putBoolean(Consts.PREF_REMEMBER_DATA, remember)
				.putString(Consts.PREF_MAIL, remember ? text(mEmail) : null)
				.putString(Consts.PREF_PWD, remember ? text(mPassword) : null)
				.commit();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onLoginSuccessful(String userId) {
		onSignedIn();
	}

	@Override
	public void onLoginFailed(String error) {
		Toast.makeText(this, getString(R.string.couldnt_signin, error), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSignupSuccessful(String userId) {
		onSignedIn();
	}

	@Override
	public void onSignupFailed(String error) {
		Toast.makeText(this, getString(R.string.couldnt_signup, error), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onLogoutSuccessful(String userId) {}

	@Override
	public void onLogoutFailed(String error) {}
}
