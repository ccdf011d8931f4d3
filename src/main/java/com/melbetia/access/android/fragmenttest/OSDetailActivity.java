package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Hosts OSDetailFragment on a phone, where the security list has no side pane.
 */
public class OSDetailActivity extends MarbleBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_security_detail);
		new HomeScreen(this, 1);
		// The fragment manager restores the fragment after a configuration change.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_detail, new OSDetailFragment()).commit();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to " + this.toString());
	}
}
