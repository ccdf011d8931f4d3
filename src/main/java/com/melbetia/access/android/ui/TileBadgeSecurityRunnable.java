/*
 * Shows the security risk count on its tile, on the UI thread. A count of 0 hides the container;
 * any other count shows it with the text "!" in place of the number, so 3 risks look the same as
 * 1.
 */
package com.melbetia.access.android.ui;

import android.view.View;
import android.widget.TextView;

import com.melbetia.access.android.R;

class TileBadgeSecurityRunnable implements Runnable {

	final HomeScreen homeScreen;
	private final int count;

	TileBadgeSecurityRunnable(HomeScreen screen, int count) {
		homeScreen = screen;
		this.count = count;
	}

	@Override
	public void run() {
		View countContainer = homeScreen.securityTile.findViewById(R.id.relContainer);
		if (count == 0) {
			countContainer.setVisibility(View.GONE);
		} else {
			countContainer.setVisibility(View.VISIBLE);
			if (homeScreen.securityTile != null) {
				TextView countTextView = (TextView) homeScreen.securityTile.findViewById(R.id.relCount);
				if (count == 0) {
					countTextView.setVisibility(View.GONE);
				} else {
					countTextView.setVisibility(View.VISIBLE);
					countTextView.setText("!");
				}
			}
		}
	}
};
