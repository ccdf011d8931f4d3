/*
 * Hosts AppManagerFragment in a title-less activity and builds a HomeScreen with mode 1. It passes
 * the "is_launched_from_notification" extra into the fragment's arguments. It reschedules autolock
 * on each user interaction.
 */
package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.utils.AppLogger;

public class AppManagerActivity extends MarbleBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_security_detail);
		new HomeScreen(this,1);

		// Only on a fresh start; after recreation the fragment manager restores the fragment with
		// the arguments it already had.
		if (savedInstanceState == null) {
			// Defaults to false when the intent lacks the extra, so the fragment then never shows
			// the access-revoked dialog.
			boolean launchedFromNotification = getIntent().getBooleanExtra("is_launched_from_notification", false);

			Bundle arguments = new Bundle();
			arguments.putBoolean("is_launched_from_notification", launchedFromNotification);
			AppManagerFragment fragment = new AppManagerFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_detail, fragment).commit();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Reschedules the autolock on every user interaction and logs it under "autolock".
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to "+ this.toString());
	}

}
