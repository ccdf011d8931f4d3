package com.melbetia.access.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.LoginController;

/**
 * Password login screen, opened at start when a password is set, after logout and by the
 * auto-lock (extra userType "newUserLocked"). LoginController drives it; screen changes are posted
 * to handler as what 100 (login form) and 101 (device disabled).
 */
public class ScrLogin extends MarbleBaseActivity {

	private LoginController controller = null;
	private ArialButton loginButton = null;
	private ArialButton forgotPwdButton = null;
	private ArialButton rootErrorButton = null;
	private ArialEditText passwordInput = null;
	private Message message = null;
	/**
	 * 0 while the form is shown; 1 while the password is being verified, when Back is consumed.
	 */
	private int state = 0;
	/**
	 * Set when the auto-lock opened this screen; the policy update after login then brings the
	 * locked session back instead of starting a new one.
	 */
	private boolean autoLocked = false;

	public Handler handler = new LoginScreenHandler(this);

	public void sendStartMessage() {
		message = Message.obtain(handler, 0);
		message.what = 100;
		message.sendToTarget();
	}

	public void sendVerifyMessage() {
		message = Message.obtain(handler, 0);
		message.what = 101;
		message.sendToTarget();
	}

	/**
	 * Shows the form with an empty password; the login button follows the password field.
	 */
	void showLogin() {
		state = 0;
		setContentView(R.layout.login);
		UiUtils.setScreenBackground(this, R.id.headerLayout);

		loginButton = (ArialButton) findViewById(R.id.loginButton);
		loginButton.setText(R.string.signin_btn_text);
		loginButton.setOnClickListener(controller);

		forgotPwdButton = (ArialButton) findViewById(R.id.forgotPwdButton);
		forgotPwdButton.setVisibility(View.VISIBLE);
		forgotPwdButton.setOnClickListener(controller);

		passwordInput = (ArialEditText) findViewById(R.id.passwordText);
		passwordInput.setHint(R.string.password);
		passwordInput.addTextChangedListener(controller);
		passwordInput.requestFocus();

		UiUtils.setText(this, R.id.textView1, getString(R.string.signin_msgnew));
		controller.updateLoginButtonState();
	}

	/**
	 * The device is disabled: the button closes the app.
	 */
	void showDeviceDisabled() {
		setContentView(R.layout.rooted_phone_deny);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		rootErrorButton = (ArialButton) findViewById(R.id.rootErrorButton);
		rootErrorButton.setOnClickListener(controller);
		UiUtils.setTextResource(this, R.id.rooted_error_title, R.string.titleFatalError);
		UiUtils.setTextResource(this, R.id.rootedMessage, R.string.msg_device_disabled);
	}

	public void showVerifyPassword() {
		state = 1;
		setContentView(R.layout.verify_completed);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		UiUtils.setTextResource(this, R.id.tvTitle, R.string.passwd_verfication_title);
		UiUtils.setTextResource(this, R.id.tvMessage, R.string.verify_pwd_msg);
	}

	/**
	 * Read from the request threads after the form is gone; the old field keeps its text.
	 */
	public String getPassword() {
		if (passwordInput == null)
			return null;
		return passwordInput.getText().toString();
	}

	public boolean hasPasswordText() {
		return !passwordInput.getText().toString().equals("");
	}

	public void setLoginButtonEnabled(boolean enabled) {
		loginButton.setEnabled(enabled);
		if (enabled) {
			loginButton.setTextColor(getResources().getColor(R.color.button_text_color));
			loginButton.setBackgroundResource(R.drawable.button_default_style);
		} else {
			loginButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
			loginButton.setBackgroundResource(R.drawable.bt_default_disabled);
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
	}

	public void startPasswordReset() {
		Intent intent = new Intent(this, ScrReSetPasswordWarning.class);
		intent.putExtra("ACTIVITY_LAUNCHED_FROM", "login");
		startActivity(intent);
		// Off chain 3 while the reset runs, so its get_salt is not taken for a login; onResume
		// puts the controller back.
		controller.unregister();
	}

	public void startDeviceAdmin() {
		startActivity(new Intent(this, ScrDeviceAdminActivity.class));
	}

	/**
	 * The password was accepted: the policy update (operation 40) follows.
	 */
	public void onLoginSucceeded() {
		controller.fetchPolicyUpdate(autoLocked);
	}

	public void exitLogin() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = new LoginController(this);
		autoLocked = "newUserLocked".equals(getIntent().getStringExtra("userType"));
		sendStartMessage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.register();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (controller != null) {
			controller.unregister();
			controller = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never finishes this screen: on the form it asks whether to exit the app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (state == 0)
				controller.showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
