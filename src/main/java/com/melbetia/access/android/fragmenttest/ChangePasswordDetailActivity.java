/*
 * Hosts the change-password screen as a full activity. On creation it inflates the detail layout,
 * registers itself with Main as the current activity, shows the title and, on first creation only,
 * adds an embedded ChangePasswordDialogFragment. Every user interaction reschedules the autolock.
 */
package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Activity that shows the Change Password screen.
 */
public class ChangePasswordDetailActivity extends MarbleBaseFragmentActivity {

	private ImageView headerLogo = null;
	private ImageView marbleLogo = null;
	private TextView titleText = null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_detail);
		final HomeScreen homeScreen = new HomeScreen(this, 4);//adding the home screen

		Main.setCurrentActivity(this);
		headerLogo = (ImageView) findViewById(R.id.header_logo);
		marbleLogo = (ImageView) findViewById(R.id.marble_logo);
		titleText = (TextView) findViewById(R.id.activationtitle);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(R.string.changePasswordTitle);
		
		// A recreated activity already gets its fragment back from the fragment manager, so adding
		// one again here would stack a second copy.
		if (savedInstanceState == null) {
			// and launch the change password fragment
			Bundle arguments = new Bundle();

			// The empty bundle replaces the one newInstance set, so "show_as_dialog" is missing
			// and reads as false. The same applies to "twoPane", so the fragment runs embedded
			// with twoPane false.
			ChangePasswordDialogFragment fragment = ChangePasswordDialogFragment.newInstance(false);
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.add(R.id.fragment_detail, fragment)
					.commit();
		}
	}
	
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key event pushes the autolock back.
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to " + this.toString());
	}
}
