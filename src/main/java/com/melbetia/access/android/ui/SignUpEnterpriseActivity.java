/*
 * Hosts SignUpEnterpriseFragment in the activity_activation_detail layout and adds it only on
 * first creation. Back-key handling depends on the fragment's static mode, and each user
 * interaction reschedules the autolock.
 */
package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.utils.AccountConfig;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Activity which hosts the sign up enterprise fragment.
 */
public class SignUpEnterpriseActivity extends MarbleBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_activation_detail);

		// On recreation the fragment manager restores the fragment, so adding it again would
		// create a duplicate.
		if (savedInstanceState == null) {
			SignUpEnterpriseFragment fragment = new SignUpEnterpriseFragment();

			Bundle arguments = new Bundle();
			fragment.setArguments(arguments);

			getSupportFragmentManager().beginTransaction().add(R.id.activation_fragment_detail, fragment).commit();
		}

	}

	// Method to handle up or back selection
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// What event was it?
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				// The AccountConfig singleton is cleared on every back press, whatever the mode.
				AccountConfig.instance = null;

				// Depending on mode
				if (SignUpEnterpriseFragment.mode == 0) {

					// Reset setup mode and start the main activity again
					ActivationListActivity.setupState = 1;
					// Only in mode 0 does back reopen ActivationListActivity and finish this
					// activity; otherwise the key is consumed and nothing else happens.
					Intent intent = new Intent(this, ActivationListActivity.class);
					startActivity(intent);
					finish();
					result = super.onKeyDown(keyCode, event);
				}
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public void onUserInteraction() {
		// Inherit
		super.onUserInteraction();

		// Record it
		Main.rescheduleAutolock(this);
		// Called for every touch or key event, so any activity keeps the autolock from firing.
		AppLogger.logInfo("autolock", "User interaction to " + toString());
	}

}
