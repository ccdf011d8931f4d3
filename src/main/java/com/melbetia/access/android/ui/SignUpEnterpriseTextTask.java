package com.melbetia.access.android.ui;

/**
 * Puts the given text back into the sign-up email field; run on the UI thread.
 */
class SignUpEnterpriseTextTask implements Runnable {
	final SignUpEnterpriseFragment fragment;
	private final String text;

	SignUpEnterpriseTextTask(SignUpEnterpriseFragment fragment, String text) {
		this.fragment = fragment;
		this.text = text;
	}

	@Override
	public void run() {
		fragment.emailInput.setText(text);
	}
}
