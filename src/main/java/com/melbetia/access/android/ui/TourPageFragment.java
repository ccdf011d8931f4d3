package com.melbetia.access.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbetia.access.android.R;

/**
 * One page of the app tour: the image and text that the tour model holds at its position.
 */
public class TourPageFragment extends Fragment {

	static TourPageFragment newInstance(int position) {
		TourPageFragment fragment = new TourPageFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("position", position);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tour_page, container, false);
		int position = getArguments().getInt("position");
		TourModelList model = ((MarbleAppTourGuideActivity) getActivity()).getTourModel();
		((ImageView) rootView.findViewById(R.id.tour_image)).setImageResource(model.getImage(position));
		((TextView) rootView.findViewById(R.id.tour_text)).setText(model.getText(position));
		return rootView;
	}
}
