package com.melbetia.access.android.ui;

/**
 * Puts the given text back into the sign-in email field; run on the UI thread.
 */
class SignInEnterpriseTextTask implements Runnable {
	final SignInEnterpriseFragment fragment;
	private final String text;

	SignInEnterpriseTextTask(SignInEnterpriseFragment fragment, String text) {
		this.fragment = fragment;
		this.text = text;
	}

	@Override
	public void run() {
		fragment.emailField.setText(text);
	}
}
