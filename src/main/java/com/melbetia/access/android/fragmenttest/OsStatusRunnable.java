package com.melbetia.access.android.fragmenttest;

import android.view.View;

/**
 * Shows the revocation reason on the OS detail, or hides the line when the reason is null. It is
 * skipped when the view is not there.
 */
class OsStatusRunnable implements Runnable {
	final OSDetailFragment fragment;
	private final String reason;

	OsStatusRunnable(OSDetailFragment fragment, String reason) {
		this.fragment = fragment;
		this.reason = reason;
	}

	@Override
	public void run() {
		if (fragment.securityStatusView != null) {
			fragment.securityStatusView.setText(reason);
			fragment.securityStatusView.setVisibility(reason == null ? View.GONE : View.VISIBLE);
		}
	}
}
