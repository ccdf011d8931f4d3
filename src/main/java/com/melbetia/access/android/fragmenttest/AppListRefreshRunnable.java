/*
 * Reloads AppManagerFragment's app list, hides its progress indicator and closes the security
 * list's keyboard, skipping the adapter or the security fragment when either is absent.
 */
package com.melbetia.access.android.fragmenttest;

import android.view.View;

import com.melbetia.access.android.R;

class AppListRefreshRunnable implements java.lang.Runnable {
	final AppManagerFragment fragment;

	AppListRefreshRunnable(AppManagerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		
		if(fragment.appAdapter != null) {
			fragment.appAdapter.reload();
			fragment.appAdapter.notifyDataSetChanged();
		}
		
		fragment.setProgress( View.GONE );
		
		SecurityListFragment securityFragment = 
			(SecurityListFragment) fragment.getFragmentManager().findFragmentById(R.id.security_list);

		if ( securityFragment != null ) {
			securityFragment.hideKeyboard();
		}
	}
}
