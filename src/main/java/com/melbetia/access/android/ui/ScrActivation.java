/*
 * Drives the activation screen. On creation it builds an ActivationController, reads whether
 * device-admin rights are active into the shared Main flag, and hands control to the controller.
 * The show methods swap this activity's layout, and the open methods move to other screens.
 * Requests from the screen go out as Message codes posted to an ActivationHandler built around
 * this activity. Results from the system add-admin screen and from the password-reset warning come
 * back through onActivityResult into the controller. Main.deviceAdminDialogShown is saved across
 * recreation and decides whether onCreate restarts the check or reopens the enable-admin dialog.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.ActivationController;
import com.melbetia.access.android.utils.AppLogger;

public class ScrActivation extends MarbleBaseActivity{
		
	public static String corporateUserType = "corporateUser";
	public static String normalUserType = "normaluser"; 
	public static String activatedState = "activated";
	public static String emptyValue = "";
	public static String activationSource = "activation";
	ActivationController controller = null;
	private ArialEditText inputField;
	private ArialButton actionButton = null;
	private Message pendingMessage = null;
	public boolean adminDialogShown = false;
	private ArialButton rootErrorButton = null;
	public boolean activationAccepted = false;
	
	/**
	 * 0 is the entry state, where Back opens the exit dialog; the layout-swapping methods set it
	 * to 1, after which Back is swallowed.
	 */
	private int screenState = 0;
	
	/**
	 * Created during field initialization, so requestActivation and requestReset can post to it
	 * from the first call onward.
	 */
	public Handler handler = new ActivationHandler(this);
	
	final void showVerifyCompleted(){
		screenState = 1;
		setContentView(R.layout.verify_completed);
		ImageView shield = (ImageView)findViewById(R.id.shieldLogo);
		shield.setVisibility(View.VISIBLE);
		// Clears the shared pending lock-screen flag once completion is shown.
		Main.lockScreenPending = false;
		UiUtils.setScreenBackground(this, R.id.headerLayout);
	}
	
	public void openLogin(){		
		AppLogger.logInfo("showPassword", "launching login");
		Intent intent = new Intent(ScrActivation.this, ScrLogin.class);
		// SINGLE_TOP reuses a login instance already at the top of the task instead of stacking a
		// second one; finish then drops this screen from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	
	public void showRootedDenied(final int title, final int message){
    	// Replaces the whole layout, so views bound from an earlier layout are no longer on
    	// screen; the error button's clicks go to the controller.
    	setContentView(R.layout.rooted_phone_deny);
    	UiUtils.setScreenBackground(this, R.id.headerLayout);
    	rootErrorButton = (ArialButton) findViewById(R.id.rootErrorButton);
    	rootErrorButton.setOnClickListener(controller);
    	UiUtils.setTextResource(this, R.id.rooted_error_title, title);
    	UiUtils.setTextResource(this, R.id.rootedMessage, message);
    }
	
	public void setButtonEnabled(boolean enable){
		actionButton.setEnabled(enable);
		// Enabling restores the normal text color and button style; disabling swaps both for the
		// disabled variants, so the state is visible as well as enforced.
		if(enable){
			actionButton.setTextColor(getResources().getColor(R.color.button_text_color));     		
 
			actionButton.setBackgroundResource(R.drawable.button_default_style);
		}else{
			actionButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));     		
 
			actionButton.setBackgroundResource(R.drawable.bt_default_disabled);
		}
	}
	
	public void requestActivation(){
		// Message.obtain takes a message bound to the handler, and sendToTarget queues it, so the
		// request runs later on the handler's thread rather than inside this call.
		pendingMessage = Message.obtain(handler,0);		
		pendingMessage.what = 101;
		pendingMessage.sendToTarget();
	}	
		
	public void showVerifying(){
		screenState = 1;
		setContentView(R.layout.verify_completed);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		// Reuses the completion layout but hides the welcome text and overrides the title and
		// message to show an in-progress state.
		ArialTextView text = (ArialTextView)findViewById(R.id.welcometext);
		text.setVisibility(View.GONE);
		UiUtils.setTextResource(this, R.id.tvTitle, R.string.verifying_activationTitle);
		UiUtils.setTextResource(this, R.id.tvMessage, R.string.verifymessage);
	}
	
	public void requestReset(){
		pendingMessage = Message.obtain(handler,0);		
		pendingMessage.what = 102;
		pendingMessage.sendToTarget();
	}
	
	public void openDeviceAdmin(){
		Intent intent = new Intent(ScrActivation.this, ScrDeviceAdminActivity.class);;
		startActivity(intent);
		finish();
	}
	
	public boolean isInputFilled() {
		// Only the exact empty string counts as unfilled, so input made only of spaces counts as
		// filled.
		return !inputField.getText().toString().equals("");
	}

	public void startVerification(){
		// Posting to the UI thread lets this be called from a background thread.
		runOnUiThread(new UserDeletedErrorTask(this));
	}
	
	public void showDeviceCheck(){
		runOnUiThread(new DeviceDisabledErrorTask(this));
	}


	public void showCheckingDevice() {
		screenState = 1;
		setContentView(R.layout.verify_completed);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		UiUtils.setText(this, R.id.tvTitle, "Checking Device Configuration");
		UiUtils.setText(this, R.id.tvMessage, "Checking Data");
	}
	
	public void openPasswordReset(){
		Intent intent = new Intent(this, ScrReSetPasswordWarning.class);
		// The extra tells the warning screen it came from activation; request code 1 is handled in
		// onActivityResult.
		intent.putExtra("ACTIVITY_LAUNCHED_FROM", ScrActivation.activationSource); 
		startActivityForResult(intent,1);
	}
	
	public void openSignInSignUp(){
		Intent intent = new Intent(ScrActivation.this, ScrUserFlowSignInSignUp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	

	/**
	 * Reads the live admin state into the shared flag before resuming, so the controller decides
	 * on the current state rather than a stale value.
	 */
	public void checkDeviceAdmin(){
		//save current state of the device admin in the application variable
		Main.deviceAdminActive = Main.devicePolicyManager.isAdminActive(Main.adminComponent);			
		AppLogger.logInfo("mdm", "Check if MDM policies are activated: " + Main.deviceAdminActive);
		controller.resumeActivation();
	}
	
	/**
	 * Request MDM administration rights
	 */	
	public void requestDeviceAdmin() {
		// Set before launching so that onSaveInstanceState stores true and a recreated activity
		// reopens the dialog instead of rerunning the check.
		Main.deviceAdminDialogShown = true;
		Intent intent = new Intent(	DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, Main.adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_screen_msg));

		startActivityForResult(intent, DEVICE_ADMIN_REQUEST);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// In state 0 the exit dialog is shown and the key is consumed.
	        	// In any other state, Back is swallowed.
	        	if (screenState == 0) {
	        		controller.showExitDialog();
	        		return true;
	        	}
	        	else
	        		return true;
	    }
	    // Keys other than Back get the default handling.
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Request code for the add-admin screen; it has to differ from 1, which onActivityResult uses
	 * for the password-reset warning.
	 */
	private final static int DEVICE_ADMIN_REQUEST = 147;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case DEVICE_ADMIN_REQUEST:
			// Approval marks admin as active and resumes activation; any other result marks it
			// inactive and asks again through the enable-admin dialog.
			if(resultCode == Activity.RESULT_OK){
				AppLogger.logInfo("mdm","Administration enabled!");
				Main.deviceAdminActive = true;					
				controller.resumeActivation();
			} else{
				Main.deviceAdminActive = false;					
				AppLogger.logInfo("mdm","Administration enable FAILED!");		
				controller.showEnableAdminDialog();
			}
			// Returns without calling super for the admin request.
			return;
		case 1:
			if(resultCode == Activity.RESULT_OK){
				activationAccepted = true;
				controller.resumeActivation();
			}else if(resultCode  == Activity.RESULT_CANCELED){
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content view is set, so it comes before the
        // controller or any layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        controller = new ActivationController(this);
        // Example: saved flag true with admin still inactive reopens the enable-admin dialog.
        // Saved flag true with admin active reaches the else branch, and if Main still marks the
        // dialog as shown, no layout is set at all.
        if (savedInstanceState != null) {
	        	boolean isMDMActivationScreenShown = savedInstanceState.getBoolean("device_admin_dialog");
	        	if(isMDMActivationScreenShown && !Main.deviceAdminActive){
	        		AppLogger.logError("ScrActivation","onCreate savedInstanceState isMDMActivationScreenShown =" + isMDMActivationScreenShown +  " isMDMDeviceAdminEnabled = " +  Main.deviceAdminActive);
	        		if(controller!=null)
					controller.showEnableAdminDialog();
	        	}else{
	        		if(!Main.deviceAdminDialogShown){
	        		setContentView(R.layout.splash);
	        		checkDeviceAdmin();
	        		}
			}
        }else{
        	if(!Main.deviceAdminDialogShown){
        	setContentView(R.layout.splash);
        	checkDeviceAdmin();
        	}
        }
    }
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the controller's listeners and drops the reference, so its events no longer
		// reach this finished screen.
		controller.unregisterEventListeners();
		controller = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		// Refreshes the shared admin flag at save time; only the dialog-shown flag goes into the
		// bundle.
		Main.deviceAdminActive = Main.devicePolicyManager
					.isAdminActive(Main.adminComponent);
		outState.putBoolean("device_admin_dialog", Main.deviceAdminDialogShown);
		AppLogger.logError("ScrActivation","DEVICE_ADMIN_DIALOG shown = "+Main.deviceAdminDialogShown);
		super.onSaveInstanceState(outState);
	}
	
}
