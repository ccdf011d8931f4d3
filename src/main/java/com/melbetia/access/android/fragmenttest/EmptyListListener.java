/*
 * Callbacks implementation whose onItemSelected ignores the chosen id.
 */
package com.melbetia.access.android.fragmenttest;

class EmptyListListener  implements BaseListFragment.Callbacks {
	EmptyListListener() { }
	
	@Override
	public void onItemSelected(String id) {
	}
}
