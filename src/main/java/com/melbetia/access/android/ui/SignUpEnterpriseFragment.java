/*
 * Drives enterprise sign-up through a series of screens: email entry, verifying email, temporary
 * password entry, verifying that password, then a hand-off to the set-password activity. Each show
 * method first sets the static mode and ActivationListActivity.setupState, then either toggles
 * panels in the activity's layout on tablets or replaces the whole activity content on phones, and
 * finally looks up the new widgets and wires them to the SignUpController. The controller receives
 * clicks and text changes; it is created in onCreate, dropped in onPause and recreated in
 * onResume. Messages 100 and 103 are queued to a SignUpEnterpriseHandler.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbetia.access.android.R;

/**
 * The fragment for enterprise sign up.
 */
public class SignUpEnterpriseFragment extends Fragment {
	
	/**
	 * Fragment's own inflated view. It is null until onCreateView. Of the phone screens that call
	 * setContentView, only showEnterpriseScreen replaces it.
	 */
	private View rootView;
	
	/**
	 * Rebuilt on every screen setup with that screen's action button and input field, so it refers
	 * to the widgets of the screen most recently shown.
	 */
	private CodeInputWatcher buttonState;

	/**
	 * Listener for the buttons and text fields. It is null from onPause until onResume, which is
	 * why setNextEnabled checks it first.
	 */
	com.melbetia.access.android.controller.SignUpController enterpriseController = null;
	
	/**
	 * Holds the most recently sent message; both send methods overwrite it.
	 */
	private Message pendingMessage = null;

	/* Initial screen */
	private ArialButton createButton = null;   
	ArialEditText emailInput = null;  
	private ArialTextView headerText = null;
	/* Verify screen */
	private ArialTextView tempLoginMessage = null;
	private ProgressBar progressBar = null;
	private ArialButton nextButton = null;
	private ArialEditText passwordInput = null;

	/**
	 * Set only at the end of onCreateView, so every method that uses this field needs onCreateView
	 * to have run first.
	 */
	private Activity activity = null;
	
	private RelativeLayout stateLayout = null;
	private LinearLayout fragmentParent = null;
	
	/**
	 * Read from the "twoPane" argument in onCreate; it picks the header styling in
	 * updateHeaderLayout.
	 */
	public boolean twoPane = false;
	
	/**
	 * Email passed in through the "emailId" argument; when it is empty the field shows the example
	 * hint instead of a prefilled value.
	 */
	private String emailId = "";

	/**
	 * Static, so it is shared by every instance: 0 while an input screen is shown, 1 while a
	 * verifying screen is shown.
	 */
	public static int mode = 0;

	/**
	 * Handles background message for signUp fragment.
	 */
	public Handler handler = new SignUpEnterpriseHandler(this); 
	
	/**
	 * Updates header layout for single pane and two pane (tablet) layouts.
	 */
	private void updateHeaderLayout() {
		// rootView is null until onCreateView inflates it, so nothing is styled before then.
		if (rootView != null) {
			View headerLayout = rootView.findViewById(R.id.headerLayout);
			ImageView headerLogo = (ImageView) rootView.findViewById(R.id.header_logo);
			RelativeLayout contentLayout = (RelativeLayout)(rootView.findViewById(R.id.relativeLayout1));
			// The tablet look hides both logos, uses the selected-item colour for the header and
			// clears the content background; the single-pane look shows them and sets both
			// colours.
			if (twoPane) {
				{ // update marble logo visibility
					View marbleLogo = rootView.findViewById(R.id.marble_logo);
					marbleLogo.setVisibility(View.INVISIBLE);
					// hide header logo for tablet layout
					headerLogo.setVisibility(View.INVISIBLE);
					// header background color for tablet layout
					headerLayout.setBackgroundResource(R.color.list_item_selected_color);
					// content background color for tablet layout
					contentLayout.setBackgroundResource(0);
				}
			} else {
				{ // update marble logo visibility
					View marbleLogo = rootView.findViewById(R.id.marble_logo);
					marbleLogo.setVisibility(View.VISIBLE);
					// show header logo for single pane layout
					headerLogo.setVisibility(View.VISIBLE);
					headerLogo.setImageResource(R.drawable.marble_cloud_security);
					// header background color for single pane layout
					headerLayout.setBackgroundResource(R.color.screen_background_color);
					// content background color for single pane layout
					contentLayout.setBackgroundResource(R.color.heading_bg_color);
				}
			}
		}
	}	

	/**
	 * Shows the verifying email screen.
	 */
	public void showVerifyingEmail() {
		mode = 1;
		ActivationListActivity.setupState = 2;
		// Tablets keep the fragment and switch panels: show the progress panel, hide the fragment
		// container. Phones swap the whole content for verify_completed, whose header has a
		// different id.
		if (UiUtils.isTablet(this.getActivity())) {
			// For Tablet Portrait and Landscape
			stateLayout = (RelativeLayout)getActivity().findViewById(
					R.id.activation_list_progress);
			stateLayout.setVisibility(View.VISIBLE);
			fragmentParent = (LinearLayout)(getActivity()
					.findViewById(R.id.activation_list_fragmentParent));
			fragmentParent.setVisibility(View.GONE);
			
			UiUtils.setScreenBackground(activity, R.id.headerLayout1);
		} else {
			activity.setContentView(R.layout.verify_completed);
			UiUtils.setScreenBackground(activity, R.id.headerLayout);
		}
		// Title and message both get the same string resource.
		UiUtils.setTextResource(activity, R.id.tvTitle, R.string.title_verifying_email);
		UiUtils.setTextResource(activity, R.id.tvMessage, R.string.title_verifying_email);
	}
	
	/**
	 * Returns the email address entered
	 */
	public String getEmail() {
		return emailInput.getText().toString();
	}
	
	/**
	 * Returns the temporary password
	 */
	public String getTempPassword() {
		// passwordInput is assigned only by showTempPasswordScreen, so this returns null before
		// that screen has been shown.
		if (passwordInput != null) {
			return passwordInput.getText().toString();
		}
		return null;
	}
	
	/**
	 * Sends verify message to the handler.
	 */
	public void sendVerifyMessage() {
		// obtain sets what to 0, which is then overwritten; sendToTarget only queues the message,
		// so the handler acts on it later, not during this call.
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 103;
		pendingMessage.sendToTarget();						
	}
	
	/**
	 * Sends refresh message to the handler.
	 */
	public void sendRefreshMessage() {
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 100;
		pendingMessage.sendToTarget();			
	}
	
	/**
	 * Shows the temporary password screen.
	 */
	public  void showTempPasswordScreen()
	{
		// Back to an input screen, so mode returns to 0.
		mode = 0;
		ActivationListActivity.setupState = 3;
		// Tablet: show the temporary-password panel and hide the progress panel that the verifying
		// step made visible.
		if (UiUtils.isTablet(this.getActivity())) {
			// For Tablet Portrait and Landscape
			stateLayout = (RelativeLayout)getActivity().findViewById(
					R.id.activation_list_tempPassword);
			stateLayout.setVisibility(View.VISIBLE);		
			stateLayout = (RelativeLayout)getActivity().findViewById(
					R.id.activation_list_progress);
			stateLayout.setVisibility(View.GONE);
			UiUtils.setScreenBackground(activity, R.id.headerLayout1);			
		} else {
			activity.setContentView(R.layout.login);
			UiUtils.setScreenBackground(activity, R.id.headerLayout);			
		}		

		// Widgets are looked up through the activity because on phones the content was just
		// replaced; the same ids exist in whichever layout is showing.
		this.nextButton = (ArialButton) activity.findViewById(R.id.loginButton);
		nextButton.setOnClickListener(enterpriseController);
		nextButton.setTextColor(getResources().getColor(
				R.color.button_disabled_text_color));
		nextButton.setText(R.string.next );
		
		this.passwordInput = (ArialEditText)activity.findViewById(R.id.passwordText);
		// Removing before adding keeps the controller from being registered twice when this screen
		// is shown more than once.
		this.passwordInput.removeTextChangedListener(enterpriseController);
		this.passwordInput.addTextChangedListener(enterpriseController);
		passwordInput.setHint(R.string.tempPassword);
		// Cleared so text from an earlier attempt is not carried over.
		passwordInput.setText("");
		
		this.tempLoginMessage = (ArialTextView)activity.findViewById(R.id.textView1);
		tempLoginMessage.setText(getString(R.string.tempLoginMsg));
		
		TextView[] editTextArray = new TextView[] { passwordInput };
		buttonState = new CodeInputWatcher(nextButton, editTextArray);
		// Run after wiring so the Next button starts in the right enabled state for the empty
		// field.
		this.enterpriseController.updateButtonState();
	}

	/**
	 * Shows the verify temporary password screen.
	 */
	public void showVerifyingTempPassword() {
		// Verifying screen: mode 1 and setupState 2, the same values as showVerifyingEmail.
		mode = 1;
		ActivationListActivity.setupState = 2;
		if (UiUtils.isTablet(this.getActivity())) {
			// For Tablet Portrait and Landscape
			stateLayout = (RelativeLayout)getActivity().findViewById(
					R.id.activation_list_progress);
			stateLayout.setVisibility(View.VISIBLE);
			stateLayout = (RelativeLayout)getActivity().findViewById(
					R.id.activation_list_tempPassword);
			stateLayout.setVisibility(View.GONE);
			UiUtils.setScreenBackground(activity, R.id.headerLayout1);
		} else {
			activity.setContentView(R.layout.verify_completed);
			UiUtils.setScreenBackground(activity, R.id.headerLayout);
		}
		UiUtils.setTextResource(activity, R.id.tvTitle, R.string.verifying_tmp_pwd_title);
		UiUtils.setTextResource(activity, R.id.tvMessage, R.string.verifying_tmp_pwd);
	}
	
	/**
	 * Start set password activity.
	 */
	public void  startSetPassword()
	{
		
		// The typed email goes to the next activity under "emailId"; then this activity reports
		// RESULT_OK and closes.
		Intent setPassIntent = new Intent(this.activity, ScrSetPassword.class);
		setPassIntent.putExtra("emailId", this.emailInput.getText().toString());
		this.activity.startActivity(setPassIntent);
		this.activity.setResult(Activity.RESULT_OK);
		this.activity.finish();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(
                R.layout.create_ac_enterprise, container, false);
        View headerLayout = rootView.findViewById(R.id.headerLayout);
	
		ActivationListActivity.setupState = 1;
		mode = 0;

		this.createButton = (ArialButton)rootView.findViewById(R.id.create_ac_enterprise_clickButton);
		this.createButton.setOnClickListener(enterpriseController);
		// Starts disabled; updateButtonState below decides whether the current input allows it.
		this.createButton.setEnabled(false);
		this.createButton.setTextColor(getResources().getColor(
				R.color.button_disabled_text_color));
		this.emailInput = (ArialEditText)rootView.findViewById(R.id.create_ac_enterprise_inputText);
		// A non-empty emailId from the arguments prefills the field; otherwise only the hint is
		// shown.
		if(emailId != null && !emailId.equals(""))
		{
			this.emailInput.setText(emailId);
		}
		else
		{
			this.emailInput.setHint(R.string.example_email);
		}
		this.emailInput.addTextChangedListener(enterpriseController);
		updateHeaderLayout();
		TextView[] editTextArray = new TextView[] { this.emailInput };
		buttonState = new CodeInputWatcher(createButton, editTextArray);
		this.enterpriseController.updateButtonState();

		// Screen switches, hideKeyboard and showMessage all rely on this field.
		this.activity = getActivity();
        
        return rootView;
    }
	
	/**
	 * Shows initial enterprise activation screen.
	 */
	public void showEnterpriseScreen()
	{
		mode = 0;
		ActivationListActivity.setupState = 1;		
		// Tablet: hide progress and show the fragment container again. Phone: inflate the
		// enterprise layout into the activity and point rootView at its first content child, so
		// updateHeaderLayout styles the new views.
		if (UiUtils.isTablet(this.getActivity())) {
			// For Tablet Portrait and Landscape
			stateLayout = (RelativeLayout)getActivity().findViewById(
					R.id.activation_list_progress);
			stateLayout.setVisibility(View.GONE);
			fragmentParent = (LinearLayout)(getActivity()
					.findViewById(R.id.activation_list_fragmentParent));
			fragmentParent.setVisibility(View.VISIBLE);
		} else {
			activity.setContentView(R.layout.create_ac_enterprise);
			rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			updateHeaderLayout();
		}

		UiUtils.setScreenBackground(activity, R.id.headerLayout);
		this.createButton = (ArialButton) activity.findViewById(R.id.create_ac_enterprise_clickButton);
		this.createButton.setOnClickListener(enterpriseController);
		this.createButton.setEnabled(false);
		this.createButton
				.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
		this.emailInput = (ArialEditText)activity.findViewById(R.id.create_ac_enterprise_inputText);
		// Remove then add, for the same reason as on the temporary-password screen.
		this.emailInput.removeTextChangedListener(enterpriseController);
		this.emailInput.addTextChangedListener(enterpriseController);
		this.emailInput.setHint(R.string.example_email);
		TextView[] editTextArray = new TextView[] { this.emailInput };
		buttonState = new CodeInputWatcher(createButton, editTextArray);
		this.enterpriseController.updateButtonState();
	}
	
	/**
	 * Shows the rooted phone alert.
	 */
	public void showRootedError(int title, int msg)
	{
		// No tablet branch here, so the activity content is replaced on every device. The local
		// variable shadows the field.
		ActivationListActivity.setupState = 2;
		Activity activity = this.activity;
		activity.setContentView(R.layout.rooted_phone_deny);

		UiUtils.setScreenBackground(activity, R.id.headerLayout);
		// Stored in nextButton so the controller receives clicks from the error button through the
		// same reference.
		this.nextButton = (ArialButton) activity.findViewById(R.id.rootErrorButton);
		nextButton.setOnClickListener(enterpriseController);
		UiUtils.setTextResource(activity, R.id.rooted_error_title, title);
		UiUtils.setTextResource(activity, R.id.rootedMessage, msg);
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    this.enterpriseController = new com.melbetia.access.android.controller.SignUpController(this);
	    this.enterpriseController.setKey("enterprise");
	    

		// getArguments must not be null. A missing "twoPane" means false; a missing "emailId"
		// means empty.
		twoPane = getArguments().containsKey("twoPane") ? getArguments().getBoolean("twoPane") : false;
		emailId = getArguments().containsKey("emailId") ? getArguments().getString("emailId") : "";
    }
    
	@Override
	public void onResume() {
		super.onResume();
		updateHeaderLayout();
		// onPause sets the controller to null, so it is rebuilt when the fragment comes back.
		if (this.enterpriseController == null) {
			this.enterpriseController = new com.melbetia.access.android.controller.SignUpController(
					this);
		}
	}
	
    @Override
    public void onPause() {
        super.onPause();	
    	// Listeners are unregistered before the reference is dropped; while it is null,
    	// setNextEnabled does nothing.
    	enterpriseController.unregisterListeners();
    	enterpriseController  = null;
    }			
	/**
	 * Hides the keyboard.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);			
	}

	/**
	 * Shows the error Message. 
	 */
	public void showMessage(String errorMessage) {
		// Posting to the UI thread lets showMessage be called from a background thread.
		activity
				.runOnUiThread(new SignUpEnterpriseTextTask(this, errorMessage));
	}
	
	/**
	 * Enable and disables the next button.
	 */
	public void setNextEnabled(boolean enabled) {
		if (this.enterpriseController != null) {

			// Goes by the controller's mode, not the static field: mode 1 with a Next button
			// present styles Next, and any other case styles the create button.
			if (this.enterpriseController.getMode() == 1
					&& this.nextButton != null) {
				this.nextButton.setEnabled(enabled);
				if (enabled) {
					this.nextButton.setTextColor(getResources().getColor(
							R.color.button_text_color));
					this.nextButton.setBackgroundResource(R.drawable.button_default_style);
				} else {
					this.nextButton.setTextColor(getResources().getColor(
							R.color.button_disabled_text_color));
					this.nextButton.setBackgroundResource(R.drawable.bt_default_disabled);
				}
			} else {
				this.createButton.setEnabled(enabled);
				if (enabled) {
					this.createButton.setTextColor(getResources().getColor(
							R.color.button_text_color));
					this.createButton.setBackgroundResource(R.drawable.button_default_style);
				} else {
					this.createButton
							.setTextColor(getResources().getColor(
									R.color.button_disabled_text_color));
					this.createButton.setBackgroundResource(R.drawable.bt_default_disabled);
				}
			}

		}
	}
	
	/**
	 * Sets the text for password field.
	 * @param value
	 */
	public void setPasswordText(String value) {
		// passwordInput is null until showTempPasswordScreen has run.
		this.passwordInput.setText(value);
	}
}
