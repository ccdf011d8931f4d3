/*
 * Shows the password-change form. onCreate reads the caller's tab index and queues message code
 * 100 to a ChangePasswordHandler, and onResume creates the ChangePasswordController when none
 * exists. showChangePassword, showSettingComplete and showRootedDenied each replace the whole
 * layout. The controller listens to the three password fields and the buttons, and
 * updateButtonState enables the change button only when all three fields hold text. Opening the
 * reset warning releases the controller, and the next onResume rebuilds it; the warning's result
 * decides whether to finish or queue the change request again.
 */
package com.melbetia.access.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.ChangePasswordController;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.ServerStatus;

public class ScrChangePassword extends MarbleBaseActivity {
		
	/**
	 * Result code the reset warning can return to ask for the form again; onActivityResult then
	 * queues code 100.
	 */
	public static int retryResultCode = 2;	
	/**
	 * Tab index from the intent, or -1 when absent; any value above 0 hides the custom title bar.
	 */
	private int callerMode;
	private CodeInputWatcher passwordValidator;
	/**
	 * 0 while the form is shown, so Back works normally; 1 on the completion screen, where Back is
	 * swallowed.
	 */
	private int screenState = 0;
	private ChangePasswordController controller = null;
	EditText oldPasswordField = null;
	EditText newPasswordField = null;
	EditText confirmPasswordField = null;
	private Button changeButton = null;
	private Button helpButton = null;
	private Message pendingMessage = null;
	private ArialButton rootErrorButton = null;
	
	public Handler handler = new ChangePasswordHandler(this);
	
	public void requestPasswordChange(){
		// Queued rather than handled inline, so the handler processes it after the current call
		// returns.
		pendingMessage = Message.obtain(handler,0);
		pendingMessage.what = 100;
		pendingMessage.sendToTarget();
	}
	
	public void showRootedDenied(final int title, final int message){
    	setContentView(R.layout.rooted_phone_deny);
    	UiUtils.setScreenBackground(this, R.id.headerLayout);
    	rootErrorButton = (ArialButton) findViewById(R.id.rootErrorButton);
    	rootErrorButton.setOnClickListener(controller);
    	UiUtils.setTextResource(this, R.id.rooted_error_title, title);
    	UiUtils.setTextResource(this, R.id.rootedMessage, message);
    }
	
	public void setButtonEnabled(boolean enable){
		changeButton.setEnabled(enable);
		if(enable){
			changeButton.setTextColor(getResources().getColor(R.color.button_text_color));     		 
			changeButton.setBackgroundResource(R.drawable.button_default_style);
		}else{
			changeButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));     		 
			changeButton.setBackgroundResource(R.drawable.bt_default_disabled);
		}
	}
	
	public void requestCancel(){
		pendingMessage = Message.obtain(handler,0);
		pendingMessage.what = 101;
		pendingMessage.sendToTarget();
	}

	public void showChangePassword(){
		setContentView(R.layout.change_password);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.custom_title);
		// Example: a tab index of 2 hides the title, and a missing extra (-1) shows it; the null
		// checks allow layouts without the title view.
		if(callerMode>0){
			if(titleLayout!=null)
			titleLayout.setVisibility(View.GONE);
		}else{
			if(titleLayout!=null)
			titleLayout.setVisibility(View.VISIBLE);			
		}
		// Reset to 0 so Back works again once the form is back.
		screenState = 0;
		oldPasswordField = (EditText)findViewById(R.id.oldPassword);
		// The controller is the text watcher on each field, so every edit reaches it.
		oldPasswordField.addTextChangedListener(controller);
		oldPasswordField.setHint(R.string.oldPassword);
		oldPasswordField.requestFocus();

		newPasswordField = (EditText) findViewById(R.id.newPasswordEditText);
		newPasswordField.addTextChangedListener(controller);
		newPasswordField.setHint(R.string.newPassword);

		confirmPasswordField = (EditText) findViewById(R.id.confirmPasswordEditText);
		confirmPasswordField.addTextChangedListener(controller);
		confirmPasswordField.setHint(R.string.confirmpasswordText);

		changeButton = (Button) findViewById(R.id.changePwdButton);
		changeButton.setOnClickListener(controller);
		// Starts disabled; updateButtonState below then sets the real state from the current field
		// contents.
		changeButton.setEnabled(false);
		changeButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));     
		helpButton = (Button) findViewById(R.id.changePwdHelpButton);
		helpButton.setOnClickListener(controller);
		
		TextView[] allTextViews = new TextView[] { oldPasswordField,
				newPasswordField, confirmPasswordField };
		passwordValidator = new CodeInputWatcher(changeButton,allTextViews);
		updateButtonState();
	}
	
	public void updateButtonState(){
		if (isFormFilled())
			setButtonEnabled(true);
		else
			setButtonEnabled(false);
	}
	
	public void openPasswordHelp(){
		Intent intent = new Intent(ScrChangePassword.this, ScrPasswordHelp.class);
		startActivity(intent);
	}
	
	public void showSettingComplete(){
		screenState = 1;
		setContentView(R.layout.verify_completed);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		UiUtils.setTextResource(this, R.id.tvTitle, R.string.title_setting_password);
		UiUtils.setTextResource(this, R.id.tvMessage, R.string.msg_setting_password);
	}
	
	public boolean isFormFilled() {
		// Returns false if any of the three is the exact empty string; nothing is trimmed, so
		// spaces count as text.
		String oldPassword = oldPasswordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		return !oldPassword.equals("") && !confirmPassword.equals("") && !newPassword.equals("");
	}
	
	public String getNewPassword(){
		return newPasswordField.getText().toString();
	}

	public String getConfirmPassword(){
		return confirmPasswordField.getText().toString();
	}
	
	public String getOldPassword(){
		return oldPasswordField.getText().toString();
	}
	
	public void closeScreen(){
		finish();
	}
	
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the old-password field's window token, so the form layout has to be showing.
		imm.hideSoftInputFromWindow(oldPasswordField.getWindowToken(), 0);
	}
	
	public void requestCancelPassword(){
		pendingMessage = Message.obtain(handler,0);
		pendingMessage.what = 102;
		pendingMessage.sendToTarget();		
	}	
	
	public void openResetWarning(){
		Intent intent = new Intent(ScrChangePassword.this,ScrReSetPasswordWarning.class);
		intent.putExtra("ACTIVITY_LAUNCHED_FROM", "changePassword"); 
		// Request code 1 is handled in onActivityResult; the controller is released here so
		// onResume builds a fresh one when the screen returns.
		startActivityForResult(intent, 1);
		controller.unregisterListeners();
		controller = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1){			
			// OK passes OK up to the caller and closes this screen.
			if (resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
			// 0 is RESULT_CANCELED: if the server reports a lock, this screen closes as canceled;
			// otherwise the form is requested again.
			if(resultCode == 0){
				if(ServerStatus.getInstance().isLocked()){
					setResult(RESULT_CANCELED);
					finish();
				}
				else
					requestPasswordChange();
			}
			
			if(resultCode == retryResultCode){
				requestPasswordChange();
			}
		}
	}  
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        callerMode = getIntent().getIntExtra(ScrSettingsGeneral.tabIndexKey, -1);
        // Queues code 100 instead of setting a layout directly; the controller comes from
        // onResume, which runs after this method.
        requestPasswordChange();
        // Registers as the current activity only while a lock screen is pending.
        if(Main.lockScreenPending)
    		Main.setCurrentActivity(this);
    	Main.securityListLaunched = false;
    }	
	      
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The null check covers the case where openResetWarning already released the controller.
    	if(controller!=null) {
    		controller.unregisterListeners();
    		controller = null;
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// Back behaves normally on the form and is swallowed in any other state.
	        	if(screenState==0)
	        		return super.onKeyDown(keyCode, event);
	        	return true;
	        default:
	        	return super.onKeyDown(keyCode, event);
	    }
	}
    
    
    @Override
    protected void onResume(){
    	super.onResume();
    	if(controller!=null)
    		if(controller.finishOnExit){        		
    			controller.finishOnExit = false;
    			controller.resubscribe();
    		}
    	
    	// Builds a controller on the first resume, or after openResetWarning released the previous
    	// one.
    	if(controller==null){
    		controller = new ChangePasswordController(this);    		
    		AppLogger.logInfo("autolock","CHANGE pwd ONRESUME new controller");
    	}
    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key press restarts the auto-lock countdown.
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock","User interaction to " + this.toString());
	}
}
