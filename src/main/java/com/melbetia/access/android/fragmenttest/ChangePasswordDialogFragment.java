/*
 * Shows a change-password form that works either embedded in an activity or as a full-screen
 * dialog. newInstance records the mode in the arguments. onCreate creates a
 * ChangePasswordFragmentController and reads the mode and the "tempPwd" intent extra. onCreateView
 * inflates the form, wrapping it in a FrameLayout when no parent is given. setupViews then wires
 * the three fields and both buttons to the controller and writes the policy help text. The send*
 * methods post codes 100, 101 and 102 to ChangePasswordHandler. onActivityResult reacts to the
 * reset-warning screen, and the controller is released in onDestroy or openResetWarning and
 * rebuilt in onResume.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.ChangePasswordFragmentController;
import com.melbetia.access.android.policy.config.PasswordPolicy;
import com.melbetia.access.android.ui.ArialButton;
import com.melbetia.access.android.ui.CodeInputWatcher;
import com.melbetia.access.android.ui.ScrPasswordHelp;
import com.melbetia.access.android.ui.ScrReSetPasswordWarning;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.ServerStatus;

import java.util.ArrayList;

public class ChangePasswordDialogFragment extends DialogFragment {

	/**
	 * Public and mutable; onActivityResult compares the returned result code against its current
	 * value.
	 */
	public static int retryResultCode = 2;
	private int state = 0;
	private View rootView;
	/**
	 * Either the parent passed to onCreateView or a FrameLayout created there. showRootedError
	 * swaps out all of its children.
	 */
	private ViewGroup container;
	private ChangePasswordFragmentController controller = null;
	EditText oldPasswordField = null;
	EditText newPasswordField = null;
	EditText confirmPasswordField = null;
	private Button changeButton = null;
	private Button helpButton = null;
	private boolean twoPane;
	private Fragment securityListFragment;
	private Message pendingMessage = null;
	private ArialButton rootErrorButton = null;
	private ImageView headerLogo = null;
	private ImageView marbleLogo = null;
	private TextView titleView = null;
	private LinearLayout helpContainer = null;
	/**
	 * Emptied by being recreated on each setupViews call, then filled with one line per nonzero
	 * policy count plus the spaces line.
	 */
	private ArrayList helpLines = null;
	private TextView headText = null;
	private TextView helpList = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Holds the "tempPwd" intent extra; the value 1 makes setupViews use the built-in default
	 * policy instead of the configured one.
	 */
	private int tempPwdMode = 0;
    private Dialog dialog = null;
    /**
     * Private and assigned nowhere in this class, so it stays 0 and setupViews always shows the
     * custom title bar.
     */
    private int titleMode;
    public boolean showAsDialog = false;
	private CodeInputWatcher passwordValidator;
    
	/**
	 * Holds the most recent fragment made by newInstance.
	 */
	private static ChangePasswordDialogFragment instance = null;

	/**
	 * Policy field : min password length.
	 */
	int minLength;
	/**
	 * Policy field : number of required lower case letters.
	 */
	int lowercaseCount;
	/**
	 * Policy field : number of required upper case letters.
	 */
	int uppercaseCount;
	/**
	 * Policy field : number of required special characters.
	 */
	int specialCount;
	/**
	 * Policy field : number of required digits.
	 */
	int numberCount;
	/**
	 * Policy field : whether whitespace is allowed.
	 */
	boolean spacesAllowed;

	/**
	 * The lock makes creating the fragment and attaching its arguments a single step with respect
	 * to other newInstance calls.
	 */
	public static ChangePasswordDialogFragment newInstance(boolean showDialog) {
	
		synchronized(ChangePasswordDialogFragment.class) {
			instance = new ChangePasswordDialogFragment(); 
		
			Bundle arguments = new Bundle();
			arguments.putBoolean("show_as_dialog", showDialog);
			instance.setArguments(arguments);
			
		}
		return instance;
	}
	
	public Handler handler = new ChangePasswordHandler(this);

	/**
	 * Loads the configured password policy
	 */
	private void loadPasswordPolicy() {

		// Copies each rule from the configured PasswordPolicy singleton into the fields that
		// setupViews turns into help lines.
		minLength = PasswordPolicy.getInstance().getMinLength();
		lowercaseCount = PasswordPolicy.getInstance().getNumLowerLetters();
		uppercaseCount = PasswordPolicy.getInstance().getNumUpperLetters();
		specialCount = PasswordPolicy.getInstance().getNumSpecialChars();
		numberCount = PasswordPolicy.getInstance().getNumNumbers();
		spacesAllowed = PasswordPolicy.getInstance().isAllowWhiteSpace();
	}
	
	/**
	 * Loads default password policy
	 */
	private void loadDefaultPolicy() {

		// Uses the utils class of the same simple name, so the fully qualified name is needed to
		// avoid the imported policy class.
		minLength = com.melbetia.access.android.utils.PasswordPolicy.minLength;
		lowercaseCount = com.melbetia.access.android.utils.PasswordPolicy.minLowercase;
		uppercaseCount = com.melbetia.access.android.utils.PasswordPolicy.minUppercase;
		specialCount = com.melbetia.access.android.utils.PasswordPolicy.minSpecialCharacters;
		numberCount = com.melbetia.access.android.utils.PasswordPolicy.minDigits;
		spacesAllowed = com.melbetia.access.android.utils.PasswordPolicy.allowWhitespace;
	}

	/**
	 * getDialog is null when the fragment is embedded, so this does nothing in that mode.
	 */
	public void dismissDialog() {

	      dialog = getDialog();
         if(null != dialog) {
        	 dialog.dismiss();

         }
	}
	
	/**
	 * Replaces the whole form with the rooted-device layout. The old EditTexts are removed from
	 * the container, and only the error button stays wired to the controller.
	 */
	public void showRootedError(final int titleResourceID,final int msgResourceID){
		
		container.removeAllViews();
		container.addView(View.inflate(container.getContext(), R.layout.rooted_phone_deny, null));
		
		UiUtils.setScreenBackground(getActivity(),R.id.headerLayout);
		
		rootErrorButton = (ArialButton) container.findViewById(R.id.rootErrorButton);
		rootErrorButton.setOnClickListener(this.controller);

		UiUtils.setTextResourceOnView(container, titleResourceID, R.id.rooted_error_title);
		
		UiUtils.setTextResourceOnView(container, msgResourceID, R.id.rootedMessage);
	}
	
	/**
	 * Posts code 100 to the handler, so the work runs on the handler's looper and not on the
	 * caller's thread.
	 */
	public void sendWarningMessage() {
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 100;
		pendingMessage.sendToTarget();
	}
	
	/**
	 * The button's text colour and background follow its enabled state, so the button looks
	 * disabled whenever it is disabled.
	 */
	public void setSubmitEnabled(final boolean enabled){
		changeButton.setEnabled(enabled);
		if(enabled){
		  changeButton.setTextColor(getResources().getColor(R.color.button_text_color));
		  
		  changeButton.setBackgroundResource(R.drawable.button_default_style);
		  
		}else{
		  changeButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
		  changeButton.setBackgroundResource(R.drawable.bt_default_disabled);
		}
	}
	
	/**
	 * Posts code 101 to the handler.
	 */
	public void sendErrorMessage(){
		 pendingMessage = Message.obtain(handler, 0);
		 pendingMessage.what = 101;
         pendingMessage.sendToTarget();
	}

	/**
	 * Requires rootView and the controller, so it runs from onCreateView after both exist. The
	 * policy is loaded before the help text is built. Example: minLength 8, lowercase 1, all other
	 * counts 0 and spaces disallowed give "8 total characters.", "1 Lowercase letter(s)." and
	 * "Spaces are not allowed.".
	 */
	public void setupViews() {
		 RelativeLayout customTitleBar = (RelativeLayout)rootView.findViewById(R.id.custom_title);
		 
		 if(titleMode > 0){ // Will not have title bar when in this mode. hide it.
			 if(null != customTitleBar) {
			   customTitleBar.setVisibility(View.GONE);
			 }
		 }
		 else {
			 if(null != customTitleBar) {
				 customTitleBar.setVisibility(View.VISIBLE);
			 }
		 }
		 
		state = 0;	
		oldPasswordField = (EditText) (rootView.findViewById(R.id.oldPassword));
		oldPasswordField.addTextChangedListener(this.controller);
		oldPasswordField.setHint(R.string.oldPassword);
		oldPasswordField.requestFocus();	
		newPasswordField = (EditText) rootView.findViewById(R.id.newPasswordEditText);
		newPasswordField.addTextChangedListener(this.controller);
		newPasswordField.setHint(R.string.newPassword);
		confirmPasswordField = (EditText) (rootView.findViewById(R.id.confirmPasswordEditText));
		confirmPasswordField.addTextChangedListener(this.controller);
		confirmPasswordField.setHint(R.string.confirmpasswordText);
		changeButton = (Button)rootView.findViewById(R.id.changePwdButton);
		changeButton.setOnClickListener(this.controller);
		changeButton.setEnabled(false);
		changeButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
		helpButton = (Button)rootView.findViewById(R.id.changePwdHelpButton);
		helpButton.setOnClickListener(this.controller);

		// The watcher gets the submit button and all three fields.
		TextView[] codeArray = new TextView[]{ oldPasswordField, newPasswordField, confirmPasswordField};
		passwordValidator = new CodeInputWatcher(changeButton, codeArray);		

		// All three fields are empty at this point, so the button starts disabled.
		this.updateSubmitState();
		
		headText = (TextView)rootView.findViewById(R.id.headText);
		helpList = (TextView)rootView.findViewById(R.id.helpList);
		helpLines = new ArrayList<String>();
		if(tempPwdMode == 1)
			loadDefaultPolicy();
		else
			loadPasswordPolicy();

		String headStr = this.getResources().getString(R.string.password_help_title_text) + "\n";
		headText.setText(headStr);

		if(minLength != 0) 
			this.helpLines.add((String)(String.valueOf(minLength) + " total characters."));

		if(lowercaseCount != 0)
			this.helpLines.add((String)(String.valueOf(lowercaseCount) + " Lowercase letter(s)."));

		if(uppercaseCount != 0)
			this.helpLines.add((String)(String.valueOf(uppercaseCount) + " Uppercase letter(s)."));

		if(specialCount != 0)
			this.helpLines.add((String)(String.valueOf(specialCount) + " Special Character(s)."));

		if(numberCount != 0)
			this.helpLines.add((String)(String.valueOf(numberCount) + " Number(s)."));

		String spaces = "Spaces are ";
		String spacesMessage = spacesAllowed ? (spaces + "allowed.") : (spaces + "not allowed.");
		this.helpLines.add(spacesMessage);
		String str = "";

		if(helpLines.size() > 0) {
			for(int i = 0; i < helpLines.size(); i++) {
				str += (String)helpLines.get(i) + "\n";
			}      
			helpList.setText(str);
		} else
			helpList.setVisibility(View.GONE);
		
		// Dismisses any progress dialog left from an earlier pass when the form is rebuilt.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	public void updateSubmitState() {
		if (allFieldsFilled()) {
			this.setSubmitEnabled(true);
		} else {
			this.setSubmitEnabled(false);
		}
	}

	/**
	 * This method opens the activity which displays the suggested password policy rules or requirements
	 */
	public void openPasswordHelp() {

		Intent setIntent = new Intent(getActivity(), ScrPasswordHelp.class);
		startActivity(setIntent);
	}

	/**
	 * Whitespace is not trimmed, so a field holding only a space counts as filled.
	 */
	public boolean allFieldsFilled() {
		String oldPwd = oldPasswordField.getText().toString();
		String confPwd = confirmPasswordField.getText().toString();
		String newPwd = newPasswordField.getText().toString();    
		if (oldPwd.equals("") || confPwd.equals("") || newPwd.equals("")) {
			return false;
		} else {
			return true;
		}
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

	public void onPasswordSubmit() {
		// not needed
	}
	/**
	 * This method hides the keyboard.
	 *
	 */
	public void hideKeyboard() {
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(oldPasswordField.getWindowToken(), 0);
	}
	
	/**
	 * Posts code 102 to the handler.
	 */
	public void sendResetMessage () {
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 102;
		pendingMessage.sendToTarget();
	}


	
	/**
	 * Request code 1 matches RESET_REQUEST in onActivityResult. The extra tells the warning screen
	 * where it was launched from. The controller is dropped here, and onResume builds a new one
	 * when the user returns.
	 */
	public void openResetWarning(){	
		Intent setIntent = new Intent(getActivity(), ScrReSetPasswordWarning.class);	

		setIntent.putExtra("ACTIVITY_LAUNCHED_FROM", "changePassword");
		startActivityForResult(setIntent, 1); 
		controller.unregisterListeners();
		controller = null;	
	}
	
	/**
	 * Creates and displays a ProgressDialog to prevent the
	 * user from interacting the screen while doing some heavy duty work.
	 */
	public void showProgressDialog(){
		progressDialog = new ProgressDialog(
				getActivity(),ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getActivity().getString(R.string.change_pwd_msg));
		progressDialog.setTitle(getActivity().getString(R.string.change_pwd_title));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgress(0);
		progressDialog.show();		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    }
	
	/**
	 * RESULT_OK finishes the host activity with OK. RESULT_CANCELED sets the host's result to
	 * cancelled if the server reports a lock, and otherwise re-posts the warning. The retry code
	 * also re-posts the warning. These are separate ifs, so if retryResultCode were set to 0 or
	 * -1, two branches would run for one result.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		final int RESET_REQUEST = 1; // Should coincide WarningScr
		if (requestCode == RESET_REQUEST) {
			// Change successful
			if (resultCode == Activity.RESULT_OK) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();// Finish this activity also.
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				// It's possible we're now locked
				ServerStatus serverStatus = ServerStatus.getInstance();
				if (serverStatus.isLocked()) {
					getActivity().setResult(Activity.RESULT_CANCELED);
				} else { // Otherwise, resend warning
					sendWarningMessage();
				}
			}
			if (resultCode == retryResultCode) {
				sendWarningMessage();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Created before any view exists, because setupViews registers it as the listener on the
		// fields and buttons.
		this.controller = new ChangePasswordFragmentController(this);
		Intent intent = getActivity().getIntent();
		
		final Bundle arguments = getArguments();		
		if(arguments!=null){
			// This decides whether DialogFragment wraps the view in its own dialog or leaves it
			// inline.
			showAsDialog = arguments.getBoolean("show_as_dialog");
			  
			setShowsDialog(showAsDialog);
		}
	
		// Defaults to 0, which selects the configured policy.
		tempPwdMode = intent.getIntExtra("tempPwd", 0);

        // twoPane stays false unless the caller supplied the argument.
        if (getArguments().containsKey("twoPane")) {

        	twoPane = getArguments().getBoolean("twoPane");
        }
		if (Main.appStarted) {
		}
	}
	

	@Override
	public View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState) {
		
		// getDialog returns a dialog only when showsDialog is true. Its window is stretched to
		// full screen, and adjust-resize makes the soft keyboard shrink the layout instead of
		// covering the fields.
		if(showAsDialog){
			dialog = getDialog();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();          
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);		
		}
	
		
		this.rootView = inflater.inflate(R.layout.change_password , container, false);
		UiUtils.setTextResourceOnView(rootView, R.string.changePasswordTitle, R.id.tv_right_pane_title);
		
        securityListFragment = getFragmentManager().findFragmentById(R.id.security_list);
		
		this.container = container;
		// With no parent, the form is placed inside a new FrameLayout, so showRootedError still
		// has a container to swap. That wrapper is returned instead of rootView.
		if (this.container == null) {
			this.container = new FrameLayout(inflater.getContext());
			this.container.addView(rootView);
		}
	
		
		setupViews();
		
		
		return (container != null) ? rootView : this.container;
	}
	
	@Override	
	public void onDestroy (){
		super.onDestroy();
		// Releases the controller's listeners and any visible progress dialog, so neither outlives
		// the fragment.
		if(controller != null){
			 controller.unregisterListeners();
		     controller = null;
			
		}
		
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();	
				
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		// The dialog is closed only when the host activity is finishing; an ordinary pause leaves
		// it up.
		if (getActivity() != null && getActivity().isFinishing()) {
			dismissDialog();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if((null != controller) && controller.finishOnExit) {
			controller.finishOnExit = false;  // Clear before we call resubscribe
			controller.resubscribe();
		}
		
		// The controller is null here after openResetWarning released it, so a fresh one is
		// created on return.
		if (controller == null) {
			controller = new ChangePasswordFragmentController(this);
			AppLogger.logInfo("autolock", "CHANGE pwd ONRESUME new controller");
		}
	}
	
	public void dismissProgress(){
		
		// Safe to call repeatedly, because the field is cleared after the dialog is dismissed.
		if(progressDialog!=null){
			
			progressDialog.dismiss();
			progressDialog = null;
		}
		
	}
	
	public void openSecurityList(){
		
		if(getActivity()!=null){
		  Intent setIntent = new Intent(getActivity(), SecurityListActivity.class);				
		  startActivity(setIntent);
		}	
	}
}
