package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Hosts ApplicationInfoWebviewDetailFragment and forwards the "appPackageName" extra.
 */
public class ApplicationInfoWebviewDetailActivity extends MarbleBaseFragmentActivity {

	private HomeScreen homeScreen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, or Android throws once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_security_detail);
		homeScreen = new HomeScreen(this,1);
		Main.setCurrentActivity(this);
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// getStringExtra returns null when the extra is absent, and that null is stored under
			// the key.
			arguments.putString("appPackageName", getIntent().getStringExtra("appPackageName"));
			
			ApplicationInfoWebviewDetailFragment fragment = new ApplicationInfoWebviewDetailFragment();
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
