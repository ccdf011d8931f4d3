/*
 * Fragment-activity counterpart of MarbleBaseActivity with the same secure-window, hidden-keyboard
 * and Main.setCurrentActivity setup, plus routing of layout fragment tags to the support inflater.
 */
package com.melbetia.access.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.melbetia.access.android.Main;

public class MarbleBaseFragmentActivity extends FragmentActivity {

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
		// Resetting on resume keeps Main pointing at the foreground activity after returning from
		// another screen.
		Main.setCurrentActivity(this);
	}

	/**
	 * Layout <fragment> tags go to the support library's factory: the platform's own one only
	 * builds platform fragments.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			// The parent view is not passed on this path.
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}
}
