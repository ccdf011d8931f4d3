/*
 * Paged app tour. onCreate creates and sets up an AppTourController, then setupPager sizes the
 * pager from the controller's page model and hands the controller page changes and skip-button
 * clicks. updateSkipButton relabels the skip button, and openSecurityList replaces this screen
 * with SecurityListActivity.
 */
package com.melbetia.access.android.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.AppTourController;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class MarbleAppTourGuideActivity extends MarbleBaseFragmentActivity {

	private AppTourController tourController;
	
	private void setupPager() {
		setContentView(R.layout.tour_guide_viewpager);
		int count = tourController.getPageModel().getCount();
		TourPagerAdapter adapter = new TourPagerAdapter(getSupportFragmentManager(), count);
		ViewPager mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(adapter);
		CirclePageIndicator circleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		// setViewPager makes the indicator the pager's own page-change listener, so the controller
		// is attached to the indicator, after this call, to still get page events.
		circleIndicator.setViewPager(mPager);
		circleIndicator.setOnPageChangeListener(tourController);
		Button skipButton = (Button) findViewById(R.id.skip);
		skipButton.setOnClickListener(tourController);	
		
	}
	
	public void updateSkipButton(boolean isEndOfList) {
		// At the last page the button reads as the get-started title, elsewhere as skip.
		if (isEndOfList) {
			((Button) findViewById(R.id.skip)).setText(getResources().getString(R.string.get_started_title));	
		} else {
			((Button) findViewById(R.id.skip)).setText(getResources().getString(R.string.skipBtnText));	
		}
	}
	
	public void openSecurityList() {
		Intent newIntent = new Intent(this, SecurityListActivity.class);  
		startActivity(newIntent);
		finish();
	}
	
	public TourModelList getTourModel() {
		return tourController.getPageModel();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Phones are held in portrait; tablets may rotate.
		if (!UiUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (tourController == null) {
			tourController = new AppTourController(this);
			tourController.setup();			
		}		
		setupPager();
	}
	
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			// Back is consumed and ignored, so the back key never leaves the tour.
			case KeyEvent.KEYCODE_BACK: 
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	} 
}
