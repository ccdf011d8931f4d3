/*
 * Runs a sign-in and sign-up flow inside one activity by swapping layouts: e-mail entry (step 1),
 * temporary-password entry (step 2), a verification message (step 3) and password sign-in (step
 * 4). The send methods queue Message codes 100 to 104 for the UserFlowHandler built in the
 * constructor. The SignInSignUpController, created in onResume, is attached as the click and text
 * listener on each input screen. getStep, getEmail and getPassword expose what the current screen
 * holds. ViewMode is 0 on input screens and 1 on message screens, and onKeyDown uses it to decide
 * how the back key behaves.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.SignInSignUpController;

public class ScrUserFlowSignInSignUp extends MarbleBaseActivity {

	private ArialButton createAccountButton = null,signInButton = null,
						forgotPwdButton = null,tempLoginButton = null, resendTempButton=null;
	private ArialEditText emailInput = null, passwordInput = null;
	private ArialTextView headerText = null, welcomeText = null,messageText =null;
	public Handler handler;
	private CodeInputWatcher buttonValidator;
	private Message m = null;
	private String tempEmail = null;
	/**
	 * Current screen: 1 is e-mail entry, 2 is temporary password, 3 is a verification message and
	 * 4 is password sign-in; setButtonEnabled and onKeyDown branch on this value.
	 */
	private int step;
	private SignInSignUpController signInController = null;
	/**
	 * Set to 0 by each input screen and to 1 by the verification layouts; onKeyDown consumes the
	 * back key while it is 1.
	 */
	private int ViewMode = 0;
	/**
	 * Filled into the create-account field and sent to the reset-password warning screen; it stays
	 * empty unless onCreate finds an emailId extra or setPrefilledEmail is called.
	 */
	private  String prefilledEmail="";
	public ScrUserFlowSignInSignUp() {
		// Built in the constructor, so the send methods called from onCreate already have a
		// target.
		handler = new UserFlowHandler(this);
		
	}

	/**
	 * Shows the completed layout without changing step, and clears Main.verificationPending.
	 */
	final void showVerifyCompleted() {
		ViewMode = 1;
        setContentView(R.layout.verify_completed);
        ImageView shield = (ImageView) findViewById(R.id.shieldLogo);
        shield.setVisibility(View.VISIBLE);
        Main.verificationPending = false;
        UiUtils.setScreenBackground(this, R.id.headerLayout);
    }

	/**
	 * Queues code 100 rather than acting inline; it is sent at start, on back from steps 2 and 4,
	 * and when the reset-password screen reports an e-mail error.
	 */
	public void sendEmailEntered() {
			m = Message.obtain(handler, 0);
			m.what = 100;
			m.sendToTarget();
		
	}
	/**
	 * Queues code 102 and carries the error status in arg1.
	 */
	public void sendErrorMessage(int errStatus)
	{
		m = Message.obtain(handler, 0);
		m.what = 102;
		m.arg1 = errStatus;
		m.sendToTarget();
	}
	public void setPrefilledEmail(String email)
	{
		prefilledEmail = email;
	}
	/**
	 * Restyles only the button that belongs to the current step (4 sign-in, 1 create-account, 2
	 * temporary login); on step 3, or while the controller is null, it does nothing.
	 */
	public void setButtonEnabled(boolean enabled) {	
		if(signInController != null){
			if(getStep() == 4){
				signInButton.setEnabled(enabled);
				if(enabled){
					signInButton.setTextColor(getResources().getColor(R.color.button_text_color));
					signInButton.setBackgroundResource(R.drawable.button_default_style);
				}else {
					signInButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
					signInButton.setBackgroundResource(R.drawable.bt_default_disabled);
				}
			}
			else if(getStep() == 1){
				createAccountButton.setEnabled(enabled);
				if(enabled){
					createAccountButton.setTextColor(getResources().getColor(R.color.button_text_color));
					createAccountButton.setBackgroundResource(R.drawable.button_default_style);
				}else {
					createAccountButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
					createAccountButton.setBackgroundResource(R.drawable.bt_default_disabled);
				}
				
			}else if(getStep() == 2){
				tempLoginButton.setEnabled(enabled);
				if(enabled){
					tempLoginButton.setTextColor(getResources().getColor(R.color.button_text_color));
					tempLoginButton.setBackgroundResource(R.drawable.button_default_style);
				}else {
					tempLoginButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
					tempLoginButton.setBackgroundResource(R.drawable.bt_default_disabled);
				}
			}
		}
	}

	public void showCreateAccount() {
		ViewMode = 0;
		setStep(1);
		setContentView(R.layout.create_ac_enterprise);
		emailInput = (ArialEditText) findViewById(R.id.create_ac_enterprise_inputText);
		emailInput.setHint(R.string.example_email);
		emailInput.requestFocus();
		
		// resize the window for the soft keyboard once the e-mail field has focus
		if(emailInput.requestFocus())
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		
	
		emailInput.addTextChangedListener(signInController);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
	
		
		createAccountButton = (ArialButton) findViewById(R.id.create_ac_enterprise_clickButton);
		// Starts with the same disabled state and style that setButtonEnabled(false) applies.
		createAccountButton.setEnabled(false);
		createAccountButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
		createAccountButton.setBackgroundResource(R.drawable.bt_default_disabled);
		
		createAccountButton.setOnClickListener(signInController);		
				
		buttonValidator = new CodeInputWatcher(createAccountButton,
				new TextView[] { emailInput });
				
		// Runs last, after the controller's text listener is attached, so the controller also sees
		// the prefilled address; an empty prefill leaves the field blank.
		if(!prefilledEmail.equalsIgnoreCase(""))
			emailInput.setText(prefilledEmail);
		
	}



	/**
	 * Reuses the verify layout as step 3; pageNum 1, 2, 4 and 5 each pick a title and a message,
	 * and any other value leaves both texts empty.
	 */
	public  void showVerifyMessage(int pageNum) {

		setStep(3);
		ViewMode = 1;
		setContentView(R.layout.verify_completed);
		String titleString="",msgString="";
		switch (pageNum) {
		case 1:
			titleString=getString(R.string.email_verification_title);
			msgString=getString(R.string.email_verification_msg);
			break;
		case 2:
			titleString=getString(R.string.sign_up_title);
			msgString =  getString(R.string.verify_temp_passwd);
			break;
		case 4:
			titleString=getString(R.string.passwd_verfication_title);
			msgString =  getString(R.string.verify_pwd_msg);
			break;
		case 5:
			titleString=getString(R.string.resend_temp_pwd_title);
			msgString =  getString(R.string.resend_temp_pwd_msg);
			
			break;

		}
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		UiUtils.setText(this, R.id.tvTitle, titleString);
		UiUtils.setText(this, R.id.tvMessage, msgString);
	}

	/**
	 * Queues code 101 for the handler.
	 */
	public void sendBackMessage() {
		m = Message.obtain(handler, 0);
		m.what = 101;
		m.sendToTarget();		
	}

	public void setStep(int stepCount){
		step = stepCount;		
	}

	

	/**
	 * Step 2 reuses the login layout: the login button becomes a disabled Continue button, the
	 * resend button is shown, and both report their clicks to the controller.
	 */
	public void showTempPasswordLogin() {
		ViewMode = 0;
		
		setContentView(R.layout.login);
		setStep(2);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		resendTempButton = (ArialButton) findViewById(R.id.resendTempButton);
		resendTempButton.setVisibility(View.VISIBLE);
		resendTempButton.setText(R.string.Resent_temp_btn_text);
		resendTempButton.setOnClickListener(signInController);
		
		
		tempLoginButton = (ArialButton) findViewById(R.id.loginButton);
		tempLoginButton.setText(R.string.continue_btn_text);
		tempLoginButton.setOnClickListener(signInController);
		tempLoginButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
		tempLoginButton.setEnabled(false);
		tempLoginButton.setBackgroundResource(R.drawable.bt_default_disabled);
		
		passwordInput=(ArialEditText) findViewById(R.id.passwordText);
		passwordInput.setHint(R.string.tempPassword);
		passwordInput.setText("");
		passwordInput.addTextChangedListener(signInController);
		passwordInput.requestFocus();
		
	
		messageText = (ArialTextView)findViewById(R.id.textView1);
		messageText.setText(getString(R.string.tempLoginMsg));
		
		//check if coming from auto-enrollment
		String loginType = signInController.getFlowType();
		// getFlowType must not return null here, because equalsIgnoreCase is called on its result;
		// the auto_enroll flow gets its own message.
		if(loginType.equalsIgnoreCase("auto_enroll"))
		{
			messageText.setText(getString(R.string.tempLoginMsg_autoenrolled));
		}
		
		
		// Replaces the watcher held from the previous screen with one bound to this screen's
		// button and password field.
		buttonValidator = new CodeInputWatcher(tempLoginButton,
				 new TextView[] { passwordInput });
	}

	

	/**
	 * Queues code 103 for the handler.
	 */
	public void sendResendMessage() {
		m = Message.obtain(handler, 0);
		m.what = 103;
		m.sendToTarget();
	}

	/**
	 * Step 4 also uses the login layout, and here it shows the sign-in button, the forgot-password
	 * button and the welcome text.
	 */
	public void showSignIn() {
		ViewMode = 0;
		setStep(4);
		setContentView(R.layout.login);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		signInButton = (ArialButton) findViewById(R.id.loginButton);
		signInButton.setVisibility(View.VISIBLE);
		signInButton.setText(R.string.signin_btn_text);
		signInButton.setOnClickListener(signInController);
		signInButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
		signInButton.setBackgroundResource(R.drawable.bt_default_disabled);
		signInButton.setEnabled(false);
		
		forgotPwdButton = (ArialButton)findViewById(R.id.forgotPwdButton);
		forgotPwdButton.setVisibility(View.VISIBLE);
		forgotPwdButton.setBackgroundResource(R.drawable.bt_default);
		forgotPwdButton.setText(R.string.forgot_pwd_text);
		forgotPwdButton.setOnClickListener(signInController);
		
		passwordInput=(ArialEditText) findViewById(R.id.passwordText);
		passwordInput.setHint(R.string.password);
		passwordInput.setText("");
		passwordInput.addTextChangedListener(signInController);
		passwordInput.requestFocus();
		
		
		welcomeText = (ArialTextView)findViewById(R.id.textView_signin_wlcm);
		welcomeText.setVisibility(View.VISIBLE);
		welcomeText.setText(getString(R.string.welcomemessage_signin));
		
		
		messageText = (ArialTextView)findViewById(R.id.textView1);
		messageText.setText(getString(R.string.signin_msgnew));
		
		buttonValidator = new CodeInputWatcher(signInButton,
				 new TextView[] { passwordInput });
	}

	public int getStep() {
		return step;
	}
	
	/**
	 * emailInput is assigned only in showCreateAccount, so that screen must have been shown in
	 * this activity instance first.
	 */
	public String getEmail() {
		return emailInput.getText().toString();
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Returns null until a password screen (step 2 or 4) has been built; after that it returns the
	 * field's current text.
	 */
	public String getPassword() {
		String s = null;
		if (passwordInput != null) {
			s = passwordInput.getText().toString();
		}
		return s;
	}
	
	/**
	 * Queues code 104 for the handler.
	 */
	public void sendCompleteMessage()
	{
		m = Message.obtain(handler, 0);
		m.what = 104;
		m.sendToTarget();
	}
	
	/**
	 * Finishing removes this activity from the back stack, so back from the device admin screen
	 * does not return to the flow.
	 */
	public void openDeviceAdmin()
	{
		Intent adminIntent = new Intent(this,
				ScrDeviceAdminActivity.class);
		startActivity(adminIntent);
		finish();
	}
	
	/**
	 * Passes the typed e-mail as emailId, which needs step 1's field (see getEmail); RESULT_OK is
	 * set before finish so that a caller waiting for a result receives it.
	 */
	public void openSetPassword()
	{
		Intent accPwdIntent = new Intent(this,ScrSetPassword.class);
		accPwdIntent.putExtra("emailId",getEmail());
		startActivity(accPwdIntent);
		this.setResult(Activity.RESULT_OK);
		finish();
		
	}


	
	/**
	 * onActivityResult matches request code 1; the controller stays suspended until that method
	 * resumes it when the warning screen returns.
	 */
	public void openResetPasswordWarning() {
					
		
		Intent i = new Intent(this,ScrReSetPasswordWarning.class);
		i.putExtra("ACTIVITY_LAUNCHED_FROM","newFlow");
		i.putExtra("EMAIL", prefilledEmail);
		this.startActivityForResult(i, 1);
		
		signInController.suspend();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the activity was destroyed in the meantime, onDestroy set the controller to null, so
		// a new one is built instead of resuming the old one.
		if(signInController != null)
			signInController.resume();
		else
			signInController = new SignInSignUpController(this);
		  switch(requestCode) {
		    case (1) : {	    			 		
		      // RESULT_OK with a non-null password extra starts enterprise activation with that
		      // password; a missing intent or password does nothing.
		      if (resultCode == Activity.RESULT_OK) {
		    	  if(data != null)
		    	  {
		    		  String accPwd = data.getStringExtra("password");
		    		  if(accPwd != null)
		    		  {
		    			  signInController.startEnterpriseActivation(accPwd);
		    		  }
		    		 
		    		  
		    	  }
		    	  break;
		      }if (resultCode == Activity.RESULT_CANCELED) {
		    	  if(data!= null)
		    	  {
		    		  boolean isEmailError = data.getBooleanExtra("isEmailError", false);
		    		  if(isEmailError){
		    			  sendEmailEntered();
		    		  }
		    	  }
		    	  
		    	  
		      }		     
		    	break;
		    }		   
		  }
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);	
		// An emailId extra prefills step 1, and code 100 is queued to start the flow; the
		// controller is built in onResume, not here.
		String email=getIntent().getStringExtra("emailId");
		if(email != null){
			setPrefilledEmail(email);		
		}		
		sendEmailEntered();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Uses the controller that onResume created; listeners are removed before the reference is
		// dropped.
		signInController.unregisterListeners();
		signInController = null;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In input mode, back goes to code 100 from steps 4 and 2 and asks the controller to
		// confirm exit on step 1; all of these return false without calling super. In message
		// mode, back returns true, so super is skipped.
		final int position = ViewMode;
	
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
		
			if (position == 0) {
					if (getStep() == 4 ) {	
						sendEmailEntered();
					}
					else if (getStep() == 1 ) {	
						signInController.confirmExit();
					}
					else if (getStep() == 2 ) {								
						sendEmailEntered();
					}
					return false;
			}
			return true;
		
		default:
			return super.onKeyDown(keyCode, event);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Built lazily so it exists before the show methods attach it as a listener; it is resumed
		// each time the activity comes back to the foreground.
		if (signInController == null) {
			signInController = new SignInSignUpController(this);
		}
		signInController.resume();

	}
}
