package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Unlike the other hosts, this one does not request FEATURE_NO_TITLE, build a HomeScreen or call
 * Main.setCurrentActivity.
 */
public class ApplicationInfoDetailActivity extends MarbleBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_detail);
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			if (getIntent().getExtras() != null) {
				arguments.putAll(getIntent().getExtras());
			}
			ApplicationInfoDetailFragment fragment = new ApplicationInfoDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_detail, fragment).commit();
		}

	}


	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Reschedules the autolock on every user interaction and logs it under "autolock".
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to "+ this.toString());
	}

}
