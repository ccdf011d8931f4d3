/*
 * Routes the user toward the security list, asking for device-admin rights or an enterprise
 * license first when needed. onCreate reads the auto-lock and launch-source extras, builds a
 * DeviceAdminController, refreshes password validity and calls routeNextScreen. routeNextScreen
 * requests admin rights, checks the license or opens the list. The admin result comes back through
 * onActivityResult, which sets the shared admin flag, may start a PasscodeCheckThread sync and
 * then continues to the license check or the list. Saved state always records the dialog as shown,
 * so a recreated instance reopens the enable-admin dialog instead of routing.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melbetia.access.android.GcmRegistrationManager;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.DeviceAdminController;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.mdm.DeviceInfo;
import com.melbetia.access.android.oem.LicenseManager;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.PasswordPolicy;

/**
 * MDM device admin activation screen. 
 */
public class ScrDeviceAdminActivity extends MarbleBaseActivity {
	DeviceAdminController adminController = null;
	public boolean launchedFromSecurityCenter = false;
	/**
	 * -1 when the extra is absent; only 1 takes the auto-locked branch of openSecurityList.
	 */
	private int wasAutoLocked;
	/**
	 * Starts true, and refreshAdminState changes it only when a complexity callback exists.
	 */
	private boolean securityListEnabled = true;

	/**
	 * Request MDM device administration rights
	 */
	public void requestDeviceAdmin() {
		// Set before launching and cleared in onActivityResult when the system screen returns.
		Main.deviceAdminDialogShown = true;
		Intent intent = new Intent(	DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,	Main.adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,getString(R.string.device_admin_screen_msg));
		startActivityForResult(intent, DEVICE_ADMIN_REQUEST);
	}
	
	/**
	 * Refresh admin state
	 */
	private void refreshAdminState() {
		final PasswordPolicy.PasswordComplexity pwdCallback = UiUtils.getCallback();
		// Without a callback, both this flag and the stored password validity stay as they were.
		if (pwdCallback != null) {
			securityListEnabled = PasswordPolicy.getInstance().isValid(pwdCallback);
			PolicyStore.setPasswordValid(securityListEnabled);
		}
	}

	/**
	 * Open security list screen
	 */
	public void openSecurityList() {
		// Example: wasAutoLocked 1 with a valid password and no pending list starts nothing and
		// only finishes. When not auto-locked, the list always opens; when auto-locked, it opens
		// with CLEAR_TOP only for an invalid password or a pending list.
		if(wasAutoLocked != 1){
			Intent switchActivityIntent = new Intent(ScrDeviceAdminActivity.this, SecurityListActivity.class);
			startActivity(switchActivityIntent);
		}
		else{
			if(!securityListEnabled){
				Intent intent = new Intent(ScrDeviceAdminActivity.this, SecurityListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if(Main.securityListPending){
				Intent intent= new Intent(ScrDeviceAdminActivity.this, SecurityListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			Main.securityListLaunched = true;
		}
		finish();
	}
	
	/**
	 * Release admin controller.
	 */
	public void releaseController(){
		if(adminController!=null)
			adminController.unsubscribe();
		finish();
	}
	
	/**
	 * Open enterprise license activation screen on unlicensed Samsung devices with API level 17 or above,
	 * otherwise the security list.
	 */
	private void checkEnterpriseLicense() {
		// Exact, case-sensitive comparison with "samsung".
		if (DeviceInfo.getInstance().getManufacturer()
				.equals("samsung")
				&& DeviceInfo.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& !LicenseManager.getInstance().isLicensed()) {
			final Intent intent = new Intent(this,ScrEnterpriseLicenseActivation.class);
			// Passes the auto-lock value on so the license screen can route the same way.
			intent.putExtra("WAS_AUTO_LOCKED", wasAutoLocked);
			startActivity(intent);
			finish();
		} else
			openSecurityList();
	}

	private final static int DEVICE_ADMIN_REQUEST = 147;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case DEVICE_ADMIN_REQUEST:
			// Cleared as soon as the system screen returns, whatever the result.
			Main.deviceAdminDialogShown = false;
			if(resultCode == Activity.RESULT_OK){
				AppLogger.logInfo("mdm","Administration enabled!");
				Main.deviceAdminActive = true;				
				// The sync thread runs only when MDM is enabled.
				if (PolicyStore.isMdmEnabled()) {
					GcmRegistrationManager.getInstance().updateAdminStatus( Main.deviceAdminActive);
					runSyncThread();
				}
				
				if(Main.enterpriseLicenseRequired){
					checkEnterpriseLicense();
				}else
					openSecurityList();				
			} else{
				Main.deviceAdminActive = false;					
				AppLogger.logInfo("mdm","Administration enable FAILED!");
				
				// When launched from the security center, declining returns to the list; break
				// skips the super call.
				if(launchedFromSecurityCenter){
					launchedFromSecurityCenter = false;
					finish();
					openSecurityList();
					break;
				}
				else
					adminController.showEnableAdminDialog();
			}
			// Reached only on approval or on the re-prompt path.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);
	}

	/** Key for the saved state of the MARBLE MDM enabled dialog **/
	private final String deviceAdminShownKey = "device_admin_shown";
	
	/** Whether the MARBLE MDM enabled dialog was shown **/
	private boolean deviceAdminShown = false;
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent i = getIntent();
        launchedFromSecurityCenter = false;
        
		if(i!=null){
			wasAutoLocked = i.getIntExtra("WAS_AUTO_LOCKED",-1);			
			launchedFromSecurityCenter = i.getBooleanExtra("launched_from_security_center", false);
		}
		
		adminController = new DeviceAdminController(this);
		if (savedInstanceState!=null) {
			// After recreation, any stale dialog is dismissed and the enable-admin dialog is
			// shown, and return skips routing.
			deviceAdminShown = savedInstanceState.getBoolean(deviceAdminShownKey);
			if(deviceAdminShown){
				DialogManager.getInstance().dismissDialog();
				adminController.showEnableAdminDialog();
				return;
			}
		}
		
		Main.securityListLaunched = false;
		
		// Runs before routing so openSecurityList sees the current password validity.
		refreshAdminState();
        routeNextScreen();
    }	
	
	public void routeNextScreen(){
		final FeatureFlags tabToggler = FeatureFlags.getInstance();
		
		// Order matters: admin rights are requested first, the license check runs only while the
		// flags are unconfigured, and anything else opens the list.
		if(tabToggler.isFlagSet(6) && PolicyStore.isMdmEnabled() && !Main.deviceAdminActive){
			requestDeviceAdmin();
		}else if ( Main.enterpriseLicenseRequired && PolicyStore.isMdmEnabled() && !tabToggler.isConfigured()){
			checkEnterpriseLicense();
		}else{
			openSecurityList();			
		}
	}
	
	private void runSyncThread(){
		 final PasscodeCheckThread thread = new PasscodeCheckThread(this);
		 // Runs on its own thread so the check does not block the UI thread.
		 thread.start();		
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Only drops the reference; unsubscribing happens in releaseController.
    	if(adminController!=null)
    		adminController = null;
    }
    
    @Override
	protected void onPause() {
    	// Dismisses whatever dialog DialogManager holds before the activity pauses.
    	DialogManager.getInstance().dismissDialog();
		super.onPause();
	}
	
	/**
	 * Store a value that device admin activation dialog was shown
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		// Always writes true, so every recreated instance takes the re-prompt path in onCreate.
		outState.putBoolean(deviceAdminShownKey, true);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key press restarts the auto-lock countdown.
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock","User interaction to " + this.toString());
	}
}
