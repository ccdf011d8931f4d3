package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Hosts a single AboutUsDetailFragment in R.id.fragment_detail.
 */
public class AboutUsDetailActivity extends MarbleBaseFragmentActivity {
	private ImageView leftIcon=null;
	private ImageView rightIcon=null;
	private TextView titleText=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws once content
		// exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_detail);
		new HomeScreen(this,4);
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

			// The arguments bundle must not be null even though it is empty, because the
			// fragment's onCreate calls getArguments().containsKey. With no "twoPane" key, twoPane
			// stays false.
			AboutUsDetailFragment fragment = new AboutUsDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
			.add(R.id.fragment_detail, fragment).commit();
		}

	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key event passes through here, so Main.rescheduleAutolock runs on each user
		// interaction.
		// Each interaction is also logged under the "autolock" tag.
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to "+ this.toString());
	}

}
