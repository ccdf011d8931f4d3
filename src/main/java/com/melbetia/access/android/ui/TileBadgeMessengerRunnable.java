/*
 * Shows a messenger unread count on its tile, on the UI thread. A count of 0 hides both the
 * container and the count view; any other value, including a negative one, shows them with the
 * number as text.
 */
package com.melbetia.access.android.ui;

import android.view.View;
import android.widget.TextView;

import com.melbetia.access.android.R;

class TileBadgeMessengerRunnable implements Runnable {

	final HomeScreen homeScreen;
	private final int count;

	TileBadgeMessengerRunnable(HomeScreen screen, int count) {
		homeScreen = screen;
		this.count = count;
	}

	@Override
	public void run() {
		View countContainer = homeScreen.messengerTile.findViewById(R.id.relContainer);
		TextView countTextView = (TextView) homeScreen.messengerTile.findViewById(R.id.relCount);
		if (count == 0) {
			countContainer.setVisibility(View.GONE);
			countTextView.setVisibility(View.GONE);
		} else {
			countContainer.setVisibility(View.VISIBLE);
			countTextView.setVisibility(View.VISIBLE);
			countTextView.setText(Integer.toString(count));
		}
	}
};
