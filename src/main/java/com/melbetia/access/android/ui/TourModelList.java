package com.melbetia.access.android.ui;

import java.util.ArrayList;

/**
 * The pages of the app tour, in order: each an image and a text resource.
 */
public class TourModelList {

	private ArrayList<int[]> pages = new ArrayList<int[]>();

	public void add(int imageResource, int textResource) {
		pages.add(new int[] { imageResource, textResource });
	}

	public int getCount() {
		return pages.size();
	}

	public int getImage(int position) {
		return pages.get(position)[0];
	}

	public int getText(int position) {
		return pages.get(position)[1];
	}
}
