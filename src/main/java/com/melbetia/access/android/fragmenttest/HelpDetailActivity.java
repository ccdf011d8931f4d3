package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Hosts a single HelpDetailFragment in R.id.fragment_detail, like AboutUsDetailActivity.
 */
public class HelpDetailActivity extends MarbleBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_detail);
		new HomeScreen(this, 4);
		// The fragment manager restores the fragment after a configuration change.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_detail, new HelpDetailFragment()).commit();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to " + this.toString());
	}
}
