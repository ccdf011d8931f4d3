/*
 * Applies a stored visibility value to AppManagerFragment's progress bar when run, and does
 * nothing if the bar is null.
 */
package com.melbetia.access.android.fragmenttest;

class VisibilityRunnable implements java.lang.Runnable {
	final AppManagerFragment fragment;
	private final int visibility;

	VisibilityRunnable(AppManagerFragment fragment, int val) {
		this.fragment = fragment;
		visibility = val;
	}

	@Override
	public void run() {
		if ( fragment.progressBar != null) 
			fragment.progressBar.setVisibility( visibility );

	}
}
