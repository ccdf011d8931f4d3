/*
 * Turns a tap on a list row into a selection: the position is stored in the static
 * BaseListFragment.choiceMode, its ItemCatalog item id goes to the fragment's callbacks, then the
 * adapter and activated row are refreshed.
 */
package com.melbetia.access.android.fragmenttest;

import android.view.View;
import android.widget.AdapterView;

import com.melbetia.access.android.fragmenttest.items.ItemCatalog;

class ListItemClickListener implements AdapterView.OnItemClickListener {
	final BaseListFragment listFragment;

	ListItemClickListener(BaseListFragment listFragment) {
		this.listFragment = listFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Rows at or past the catalog size are ignored.
		if (position < ItemCatalog.items.size()) {

			BaseListFragment.choiceMode = position;
			listFragment.mCallbacks.onItemSelected(((ItemCatalog.Item) ItemCatalog.items.get(position)).itemId);

			if (listFragment.adapter != null) {

				listFragment.adapter.notifyDataSetChanged();
			}

			BaseListFragment.updateActivatedItem( listFragment );
		}
	}
}
