package com.melbetia.access.android.controller;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.MarbleAppTourGuideActivity;
import com.melbetia.access.android.ui.TourModelList;

/**
 * Controller of the app tour: builds the pages (one for each home tile), turns Skip into "get
 * started" on the last page, and opens the security list when that button is pressed.
 */
public class AppTourController implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private MarbleAppTourGuideActivity activity;
	private TourModelList pageModel;

	public AppTourController(MarbleAppTourGuideActivity activity) {
		this.activity = activity;
	}

	public void setup() {
		pageModel = new TourModelList();
		pageModel.add(R.drawable.ic_securitycenter_normal, R.string.tile_security_centre);
		pageModel.add(R.drawable.ic_browser_normal, R.string.tile_browser);
		pageModel.add(R.drawable.ic_messanger_normal, R.string.messenger);
		pageModel.add(R.drawable.ic_settings_normal, R.string.tile_settings);
	}

	public TourModelList getPageModel() {
		return pageModel;
	}

	@Override
	public void onPageSelected(int position) {
		activity.updateSkipButton(position == pageModel.getCount() - 1);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skip:
			activity.openSecurityList();
			break;
		default:
			break;
		}
	}
}
