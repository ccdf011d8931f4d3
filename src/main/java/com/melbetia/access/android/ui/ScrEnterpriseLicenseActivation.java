package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.LicenseActivationController;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.oem.LicenseManager;

/**
 * Enterprise licence screen: fetches the licence key (operation 1002), hands it to the licence
 * manager, then opens the security list. The licence manager stays unlicensed.
 */
public class ScrEnterpriseLicenseActivation extends MarbleBaseActivity {
	private LicenseActivationController controller = null;
	/** -1 when the extra is missing; 1 after an auto-lock, as in ScrDeviceAdminActivity. */
	private int wasAutoLocked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		wasAutoLocked = getIntent().getIntExtra("WAS_AUTO_LOCKED", -1);
		setContentView(R.layout.verify_completed);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		findViewById(R.id.welcometext).setVisibility(View.GONE);
		UiUtils.setTextResource(this, R.id.tvTitle, R.string.enterprise_license_title);
		UiUtils.setTextResource(this, R.id.tvMessage, R.string.enterprise_license_msg);
		controller = new LicenseActivationController(this);
		controller.startKeyFetch();
	}

	public void activateLicense(String key) {
		LicenseManager.getInstance().checkLicense(this, key);
		Intent intent = new Intent(this, SecurityListActivity.class);
		if (wasAutoLocked == 1)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (controller != null) {
			controller.unregister();
			controller = null;
		}
	}
}
