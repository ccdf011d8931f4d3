/*
 * Base for plain activities: FLAG_SECURE is set before super.onCreate so the window is secure from
 * creation, the soft keyboard starts hidden, and Main's current activity is set at creation and
 * again on each resume.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.melbetia.access.android.Main;

public class MarbleBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Main.setCurrentActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Main.setCurrentActivity(this);
	}
}
