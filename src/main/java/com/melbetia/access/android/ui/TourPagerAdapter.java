package com.melbetia.access.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Gives the tour pager one TourPageFragment for each of the count pages.
 */
class TourPagerAdapter extends FragmentPagerAdapter {

	private final int count;

	TourPagerAdapter(FragmentManager fm, int count) {
		super(fm);
		this.count = count;
	}

	@Override
	public Fragment getItem(int position) {
		return TourPageFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return count;
	}
}
