/*
 * Backs an about-us detail screen by joining notification chain 8 with the value 1000 and loading
 * this app's package info, which the version getters read. Event 42 closes the fragment; any other
 * event returns 3. The handler stays on the chain until unregisterListener is called.
 */
package com.melbetia.access.android.controller;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.melbetia.access.android.fragmenttest.AboutUsDetailFragment;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;

public class AboutUsDetailController implements View.OnClickListener,
		EventHandler {

	private String versionNameText;
	private String versionCodeText;
	private HandlerChain notifier;
	private PackageInfo packageInfo;
	private AboutUsDetailFragment fragment;

	public AboutUsDetailController(AboutUsDetailFragment fragment) {
		this.fragment = fragment;
		// Registration runs before the package lookup, so the handler is on the chain even when
		// the lookup fails.
		registerListener();
		try {
			packageInfo = fragment.getActivity()
					.getPackageManager()
					.getPackageInfo(fragment.getActivity().getPackageName(), PackageManager.GET_PROVIDERS|PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure packageInfo stays null, and both version getters dereference it.
			e.printStackTrace();
		}
	}

	@Override
	public int handle(int eventCode, Object object) {
		// Event 42 keeps -1; every other code gets 3.
		int result = -1;

		switch (eventCode) {

		case 42:
			fragment.closeScreen();
			break;

		default:
			result = 3;
			break;
		}

		return result;
	}

	public String getVersionName() {
		versionNameText = packageInfo.versionName;
		return versionNameText;
	}

	public String getVersionCode() {
		// The int versionCode becomes text, e.g. 7 gives "7".
		versionCodeText = String.valueOf(packageInfo.versionCode);
		return versionCodeText;
	}

	public void registerListener() {
		notifier = ChainRegistry.getChain(8);
		notifier.addHandler(this, 1000);
	}

	public void unregisterListener() {
		notifier.removeHandler(this);
	}

	@Override
	public void onClick(View v) {
		// No view id is matched, so every click falls through and does nothing.
		switch (v.getId()) {
		default:
			break;
		}

	}

}
