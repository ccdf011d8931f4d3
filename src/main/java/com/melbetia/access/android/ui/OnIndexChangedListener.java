package com.melbetia.access.android.ui;

/**
 * Receives the button a dialog was closed with: -1 positive, -2 negative, -3 neutral
 * (the DialogInterface constants).
 */
public interface OnIndexChangedListener {
	void onIndexChanged(int which);
}
