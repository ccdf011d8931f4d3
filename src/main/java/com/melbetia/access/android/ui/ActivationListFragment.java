/*
 * Two-row list: onCreateView builds the rows, hands them to a StatusListAdapter and styles the
 * list for one or two panes. setTwoPane can arrive before the view exists, so applyPaneStyle is
 * guarded on rootView and reapplied in onCreateView and onResume. listView and adapter are
 * inherited from BaseListFragment.
 */
package com.melbetia.access.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.fragmenttest.BaseListFragment;
import com.melbetia.access.android.utils.AppLogger;

import java.util.ArrayList;

public class ActivationListFragment extends BaseListFragment {
	
	private boolean twoPane;
	private ArrayList items;
	private View rootView;
	
	private void applyPaneStyle() {
		if (rootView != null) {
			if (twoPane) {
				// Two panes use a background drawable and no dividers; one pane uses the screen
				// color and 2-pixel dividers.
				listView.setBackgroundResource(R.drawable.list_background);
				listView.setDividerHeight(0);
			} else {
				listView.setBackgroundResource(R.color.screen_background_color);
				listView.setDividerHeight(2);
			}
			// The header's settings and number buttons are hidden on every call; number_bttn keeps
			// its space because it is INVISIBLE rather than GONE.
			rootView.findViewById(R.id.settingsButton).setVisibility(View.GONE);
			ImageView imageTop = (ImageView) rootView.findViewById(R.id.header_logo);
			imageTop.setImageResource(R.drawable.marble_cloud_security);
			rootView.findViewById(R.id.number_bttn).setVisibility(View.INVISIBLE);
		}		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		ListItem li1 = new ListItem(0);
		ListItem li2 = new ListItem(1);
		items = new ArrayList();
		items.add(li1);
		items.add(li2);
		adapter = new StatusListAdapter(getActivity(),
				R.layout.fragment_list_item, items);
		
		// listView is used only after the superclass has created the view.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
        listView.setAdapter(adapter);
		hideKeyboard();
		applyPaneStyle();
		return rootView;
    }
	
	/**
	 * Fills the first row with the sign-up strings and the second with the sign-in ones; tag and
	 * summary get the same text, the title gets the sub-text. It relies on items holding at least
	 * two entries, which onCreateView guarantees.
	 */
	public void hideKeyboard() {
		if (items != null) {
			ListItem item1 = (ListItem) items.get(0);
			ListItem item2 = (ListItem) items.get(1);
			if (item1 != null) {

				item1.setStatusIcon(R.drawable.arrow);
				item1.setIcon(0);
				item1.setTag(getResources()
						.getString(R.string.sign_up_text));
				item1.setSummary(getResources()
						.getString(R.string.sign_up_text));
				item1.setTitle(getResources()
						.getString(R.string.sign_up_sub_text));
			}

			if (item2 != null) {

				item2.setStatusIcon(R.drawable.arrow);
				item2.setIcon(0);
				item2.setTag(getResources()
						.getString(R.string.sign_in_text));
				item2.setSummary(getResources()
						.getString(R.string.sign_in_text));
				item2.setTitle(getResources()
						.getString(R.string.sign_in_sub_text));
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void setTwoPane(boolean twoPane) {
		AppLogger.logInfo("pane", "ActivationListFragment mTwoPane: " + twoPane);
		this.twoPane = twoPane;
		applyPaneStyle();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		applyPaneStyle();
	}
}
