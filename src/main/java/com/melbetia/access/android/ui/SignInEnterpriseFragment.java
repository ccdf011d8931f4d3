/*
 * Drives the enterprise sign-in screens: the email and password form, progress screens for
 * sign-in, verification and policy download, and a screen that lists licensed and unlicensed
 * accounts from AccountConfig. SignInController is attached to the fields and buttons as their
 * listener, and it calls back into the show*, send* and getter methods here. Each send* method
 * queues a Message with its own code on the handler, so the request runs later and not inside the
 * caller. On tablets each screen change shows or hides panes in the activity layout. On phones it
 * replaces the activity's whole content view, so widgets are then found through getActivity()
 * rather than rootView.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.SignInController;
import com.melbetia.access.android.utils.AccountConfig;
import com.melbetia.access.android.utils.AppLogger;

import java.util.ArrayList;

public class SignInEnterpriseFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
	// This public static variable represents the mode.
	// 0 == waiting for user input
	// 1 == sign in, verify or policy download in progress
	public static int mode = 0;

	// Sign In Enterprise Fragment Controller
	private SignInController controller = null;

	private View rootView;
	ArialEditText passwordField = null;
	ArialEditText emailField = null;
	private ArialButton loginButton = null;
	private ArialButton createAccountButton = null;
	private ArialButton rootErrorButton = null;
	private Message pendingMessage = null;

	private RadioGroup accountRadioGroup = null;
	private RadioButton accountRadio = null;
	private CodeInputWatcher inputValidator;
	private ArialButton finishButton = null;
	private ArialButton existingAccountBackButton = null;
	private ArialTextView noAccountMatchText = null;
	private ArialTextView noLicenseAccountText = null;
	private ArialTextView selectAccountMessage1 = null;
	private ArialTextView selectAccountMessage2 = null;
	private ArialTextView noLicenseAccountList = null;
	private ArialButton signUpButton = null;
	private ImageView separatorImage = null;
	private ArialTextView signupMessage = null;
	private RelativeLayout progressLayout = null;
	private LinearLayout fragmentParent = null;
	private ArrayList accountList = null;

	// Current state
	// 11 initial login state (email + password)
	// 12 no licensed account to select
	private int step;
	private final int stateInitial = 10;
	private final int stateVerify = 11;
	private final int stateNoAccount = 12;

	public boolean twoPane = false;

	/**
	 * Target of every Message built by the send*Request methods; the handler is given this
	 * fragment.
	 */
	public Handler handler = new SignInEnterpriseHandler(this);

	// Method to update header layout
	private void updateHeaderLayout() {

		// Does nothing before onCreateView has set rootView; on phones showInitialLogin re-points
		// rootView at the newly set layout before calling this.
		if (rootView != null) {
			// Get child Views
			View headerLayout = rootView.findViewById(R.id.headerLayout);
			ImageView headerLogo = (ImageView) rootView.findViewById(R.id.header_logo);
			RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout1);
			// Update header for two pane version
			if (twoPane) {
				rootView.findViewById(R.id.marble_logo).setVisibility(View.INVISIBLE);
				headerLogo.setVisibility(View.INVISIBLE);
				headerLayout.setBackgroundResource(R.color.list_item_selected_color);
				// Resource id 0 removes the background, so the two-pane header shows only the
				// selected-item colour set on headerLayout.
				relativeLayout.setBackgroundResource(0);
			}

			// Update for one pane version
			else {
				rootView.findViewById(R.id.marble_logo).setVisibility(View.VISIBLE);
				headerLogo.setVisibility(View.VISIBLE);
				headerLogo.setImageResource(R.drawable.marble_cloud_security);
				headerLayout.setBackgroundResource(R.color.screen_background_color);
				relativeLayout.setBackgroundResource(R.color.heading_bg_color);
			}
		}
	}

	/* To Display Downloading Policy Screen */
	final void showDownloadingPolicy() {
		// Progress screens set mode 1 and setupState 2, matching showSignIn and showVerifyingData.
		mode = 1;
		ActivationListActivity.setupState = 2;
		// The tablet branch keeps the current layout and swaps which pane is visible. The phone
		// branch replaces the content view, which discards the views this fragment inflated.
		if (UiUtils.isTablet(getActivity())) {
			// progressLayout is reused for two different panes in turn: the progress pane is shown
			// first, then the account-selection pane is hidden.
			progressLayout = (RelativeLayout) getActivity().findViewById(R.id.activation_list_progress);
			progressLayout.setVisibility(View.VISIBLE);

			progressLayout = (RelativeLayout) getActivity().findViewById(R.id.activation_list_existing_account_selection);
			progressLayout.setVisibility(View.GONE);

			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout1);
		}
		else {
			/*
			 * Instead of displaying data, show progress
			 */
			getActivity().setContentView(R.layout.verify_completed);
			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout);
		}
		// tvTitle, tvMessage and shieldLogo are looked up from the activity, so both the tablet
		// layout and verify_completed must contain views with these ids.
		UiUtils.setTextResource(getActivity(), R.id.tvTitle, R.string.downloading_policyTitle);
		UiUtils.setTextResource(getActivity(), R.id.tvMessage, R.string.downloadingpolicy);
		// Display marble shield
		ImageView ivLogo = (ImageView) getActivity().findViewById(R.id.shieldLogo);
		ivLogo.setVisibility(View.VISIBLE);

		// Cleared on each entry to the policy-download screen.
		Main.deviceAdminHandled = false;
	}

	// This function sends a policy download request
	public void sendPolicyDownloadRequest() {
		// Message.obtain sets the target and a what of 0, which is then overwritten with the
		// request code; sendToTarget only queues the message, so this method returns before the
		// handler acts on it.
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 106;
		pendingMessage.sendToTarget();
	}

	/**
	 * Shows the 'Verifying data' screen
	 * */
	public void showVerifyingData() {
		mode = 1;
		ActivationListActivity.setupState = 2;
		if (UiUtils.isTablet(getActivity())) {
			progressLayout = (RelativeLayout) getActivity().findViewById(R.id.activation_list_existing_account_selection);
			// On tablets this expects accountRadioGroup to have been set by an earlier
			// showSelectExistingAccount, unlike the null-checked call there.
			accountRadioGroup.removeAllViews();
			progressLayout.setVisibility(View.GONE);

			progressLayout = (RelativeLayout) getActivity().findViewById(R.id.activation_list_progress);
			progressLayout.setVisibility(View.VISIBLE);
			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout1);

		}
		else {
			/*
			 * Instead of displaying data, show progress
			 */
			getActivity().setContentView(R.layout.verify_completed);
			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout);
		}
		// Title and message both get the same literal text rather than string resources.
		UiUtils.setText(getActivity(), R.id.tvTitle, "Verifying Data");
		UiUtils.setText(getActivity(), R.id.tvMessage, "Verifying Data");
	}

	/**
	 * Builds the account selection screen: one radio button per licensed account, plus an HTML
	 * list of accounts without a licence together with their support details.
	 */
	public void showSelectExistingAccount() {
		mode = 0;
		ActivationListActivity.setupState = 4;
		if (UiUtils.isTablet(getActivity())) {
			// Hide progress
			progressLayout = (RelativeLayout) getActivity().findViewById(R.id.activation_list_progress);
			progressLayout.setVisibility(View.GONE);

			progressLayout = (RelativeLayout) getActivity().findViewById(R.id.activation_list_existing_account_selection);
			// The group is still null on the first call; later calls clear the buttons added
			// before so accounts are not listed twice.
			if (accountRadioGroup != null) {
				accountRadioGroup.removeAllViews();
			}
			progressLayout.setVisibility(View.VISIBLE);
			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout1);

		}
		else {
			getActivity().setContentView(R.layout.select_existing_account);
			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout);
		}

		// Finish starts disabled and is enabled by onCheckedChanged, by the single-account
		// preselect, or by the no-account branch.
		finishButton = (ArialButton) getActivity().findViewById(R.id.finishButton);
		finishButton.setOnClickListener(controller);
		finishButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
		finishButton.setBackgroundResource(R.drawable.bt_default_disabled);

		existingAccountBackButton = (ArialButton) getActivity().findViewById(R.id.existingAccountBackButton);
		existingAccountBackButton.setOnClickListener(controller);
		existingAccountBackButton.setVisibility(View.GONE);

		// Picking a radio button sends the button's id to onCheckedChanged, which stores it on the
		// controller.
		accountRadioGroup = (RadioGroup) getActivity().findViewById(R.id.select_existing_account_radioGroup);
		accountRadioGroup.setOnCheckedChangeListener(this);
		noAccountMatchText = (ArialTextView) getActivity().findViewById(R.id.noAccountMatchText);
		selectAccountMessage1 = (ArialTextView) getActivity().findViewById(R.id.selectExistingAccountMessage1);
		selectAccountMessage2 = (ArialTextView) getActivity().findViewById(R.id.selectExistingAccountMessage2);
		noLicenseAccountText = (ArialTextView) getActivity().findViewById(R.id.noLicenseAccountText);
		noLicenseAccountList = (ArialTextView) getActivity().findViewById(R.id.noLicenseAccountList);
		noLicenseAccountList.setText("");
		accountList = new ArrayList();

		// Names, user ids and support details come from separate AccountConfig arrays that are
		// read by the same index, so their orders must match.
		String[] licensedAccounts = AccountConfig.getInstance().getAccountList();
		String[] noLicenseAccounts = AccountConfig.getInstance().getNoLicenseNames();
		AppLogger.logInfo("license", "isDataInLicensedAccounts : " + AccountConfig.getInstance().hasLicenseAccounts);
		AppLogger.logInfo("license", "isDataInNoLicensedAccounts : " + AccountConfig.getInstance().hasNoLicenseAccounts);

		// Both the flag and a non-empty array are required; if either fails, the screen changes to
		// a quit button.
		if (AccountConfig.getInstance().hasLicenseAccounts && licensedAccounts != null && licensedAccounts.length > 0) {
			AppLogger.logInfo("license", "licensedAccountn.length : " + licensedAccounts.length);
			selectAccountMessage1.setVisibility(View.VISIBLE);
			selectAccountMessage1.setText(R.string.existingAccountMsg1);
			selectAccountMessage2.setVisibility(View.VISIBLE);
			selectAccountMessage2.setText(R.string.existingAccountMsg2);
			accountRadioGroup.setVisibility(View.VISIBLE);
			finishButton.setText(getString(R.string.finish_bttn));
			finishButton.setEnabled(false);
			existingAccountBackButton.setVisibility(View.GONE);
			String[] licensedAccountName = AccountConfig.getInstance().getAccountNames();
			String[] licensedUserId = AccountConfig.getInstance().getUserIds();
			// Index i picks the name and the user id from the parallel arrays; with two licensed
			// accounts, two buttons are added and neither is checked.
			for (int i = 0; i < licensedAccounts.length; i++) {
				accountRadio = new RadioButton(getActivity());
				accountRadio.setText(licensedAccountName[i]);
				accountRadio.setTextColor(getResources().getColor(R.color.screen_text_color));
				accountRadio.setButtonDrawable(R.drawable.radio_button_style);
				try {
					// The numeric user id becomes the radio button's id, and so becomes the value
					// in controller.selectedOption. A non-numeric id is only logged, and the
					// button is still added without that id.
					accountRadio.setId(Integer.parseInt(licensedUserId[i]));
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// With exactly one licensed account, it is checked and selected right away and
				// Finish is enabled, so the user does not have to tap.
				if (licensedAccounts.length == 1) {
					accountRadio.setChecked(true);
					controller.selectedOption = accountRadio.getId();
					enableFinishButton();
				}
				accountRadioGroup.addView(accountRadio);
			}

		}
		else {

			// Without licensed accounts, Finish becomes an always-enabled quit button, and step
			// records this case for whoever reads getStep.
			step = stateNoAccount;
			finishButton.setText(getString(R.string.quitBtn));
			enableFinishButton();
		}
		// Checked separately from the licensed branch, so both sections can appear together.
		if (AccountConfig.getInstance().hasNoLicenseAccounts && noLicenseAccounts != null && noLicenseAccounts.length > 0) {
			// for no licenses accounts
			AppLogger.logInfo("license", "noLicensedAccounts.length : " + noLicenseAccounts.length);
			noLicenseAccountText.setVisibility(View.VISIBLE);
			noLicenseAccountList.setVisibility(View.VISIBLE);
			noLicenseAccountText.setText(getString(R.string.noLicenseAccountMsg2) + "\n\n" + getString(R.string.noLicenseAccountMsg1));
			String[] supportUrl = AccountConfig.getInstance().getSupportUrls();
			String[] supportPhone = AccountConfig.getInstance().getSupportPhones();
			String[] supportEmail = AccountConfig.getInstance().getSupportEmails();
			String listOfNoLicenseAccounts = "";
			// Each entry adds a bold name and three support lines. For one account "A" the string
			// starts "<br>\t <b>A</b><br>\t Support URL: ", then the URL, email and phone entries
			// at the same index.
			for (int i = 0; i < noLicenseAccounts.length; i++) {
				listOfNoLicenseAccounts += "<br>\t <b>" + noLicenseAccounts[i] + "</b>" + "<br>\t Support URL: " + supportUrl[i]
						+ "<br>\t Support email: " + supportEmail[i] + "<br>\t Support Phone:" + supportPhone[i] + "<br>";
			}
			noLicenseAccountList.setText(Html.fromHtml(listOfNoLicenseAccounts));
		}
	}

	// This function displays the device admin screen
	public void openDeviceAdminScreen() {
		// Instruct activity to open the device admin screen
		Intent intent = new Intent(getActivity(), ScrDeviceAdminActivity.class);
		// The admin screen is started before finishing, so the new activity replaces this one in
		// the back stack.
		getActivity().startActivity(intent);

		// Finish this activity off
		getActivity().finish();
	}

	public boolean isInputValid() {
		String pwd = passwordField.getText().toString();
		String email = emailField.getText().toString();

		// Only empty strings fail; a single space in either field counts as input.
		return (!pwd.equals("")) && (!email.equals(""));
	}

	/**
	 * Shows the sign in progress screen.
	 */
	public void showSignIn() {
		// Tablets hide the form pane and show the progress pane, while phones swap in
		// verify_completed.
		mode = 1;
		ActivationListActivity.setupState = 2;
		if (UiUtils.isTablet(getActivity())) {
			// Show progress, hide fields
			progressLayout = (RelativeLayout) getActivity().findViewById(R.id.activation_list_progress);
			progressLayout.setVisibility(View.VISIBLE);

			// Hides the whole fragment pane on tablets; showInitialLogin makes it visible again.
			fragmentParent = (LinearLayout) getActivity().findViewById(R.id.activation_list_fragmentParent);
			fragmentParent.setVisibility(View.GONE);
			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout1);

		}
		else {
			/*
			 * Instead of displaying data, show progress
			 */
			getActivity().setContentView(R.layout.verify_completed);
			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout);
		}
		UiUtils.setTextResource(getActivity(), R.id.tvTitle, R.string.signin);
		UiUtils.setTextResource(getActivity(), R.id.tvMessage, R.string.verify_pwd_msg);
	}

	/** Shows the GUI for initial login. */
	public void showInitialLogin() {
		mode = 0;
		// Returns to the email and password step, with mode 0 and setupState 1 as in onCreateView.
		step = stateVerify;
		ActivationListActivity.setupState = 1;

		if (UiUtils.isTablet(getActivity())) {
			// Hide all progress
			progressLayout = (RelativeLayout) getActivity().findViewById(R.id.activation_list_progress);
			progressLayout.setVisibility(View.GONE);

			fragmentParent = (LinearLayout) getActivity().findViewById(R.id.activation_list_fragmentParent);
			fragmentParent.setVisibility(View.VISIBLE);

			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout1);
		}
		else {
			getActivity().setContentView(R.layout.initial_login);
			UiUtils.setScreenBackground(getActivity(), R.id.headerLayout);
			// The first child of android.R.id.content is the root of the layout just set, so
			// updateHeaderLayout styles the new views instead of the discarded ones.
			rootView = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
			updateHeaderLayout();
		}
		passwordField = (ArialEditText) getActivity().findViewById(R.id.initial_login_pwdText);
		passwordField.setHint(R.string.password);
		// Removing before adding stops the controller from being registered twice when the tablet
		// branch reuses the same field views.
		passwordField.removeTextChangedListener(controller);
		passwordField.addTextChangedListener(controller);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Only the password is cleared; the email text entered earlier is kept.
		passwordField.setText("");

		emailField = (ArialEditText) getActivity().findViewById(R.id.initial_login_emailText);
		emailField.setHint(R.string.example_email);
		emailField.removeTextChangedListener(controller);
		emailField.addTextChangedListener(controller);
		emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		loginButton = (ArialButton) getActivity().findViewById(R.id.initLoginBtn);
		loginButton.setOnClickListener(controller);
		loginButton.setEnabled(false);
		loginButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));

		createAccountButton = (ArialButton) getActivity().findViewById(R.id.initLogin_createAccountBtn);
		createAccountButton.setOnClickListener(controller);
		createAccountButton.setVisibility(View.GONE);

		separatorImage = (ImageView) getActivity().findViewById(R.id.separator);
		separatorImage.setVisibility(View.GONE);
		signupMessage = (ArialTextView) getActivity().findViewById(R.id.signupmsg);
		signupMessage.setVisibility(View.GONE);
		// Now input validator that will deal with our user details
		TextView[] tvFields = { emailField, passwordField };
		// Rebuilt each time, because on phones the button and fields are new views.
		inputValidator = new CodeInputWatcher(loginButton, tvFields);

		// Reset GUI
		controller.updateButtonState();
	}

	public int getStep() {
		return step;
	}

	public void hideKeyboard() {
		// Hide keyboard
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Any view attached to the window supplies the token; this needs passwordField to be set
		// by onCreateView or showInitialLogin.
		mgr.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
	}

	public String getPassword() {
		return passwordField.getText().toString();
	}

	public String getEmail() {
		return emailField.getText().toString();
	}

	// This function sends a login request
	public void sendLoginRequest() {
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 101;
		pendingMessage.sendToTarget();
	}

	/**
	 * Shows the message that the account is already associated with the entered email.
	 */
	public void showRootedPhoneDeny() {
		// Replaces the content view with the rooted_phone_deny layout, but fills it with the
		// account-already-associated text.
		getActivity().setContentView(R.layout.rooted_phone_deny);
		UiUtils.setScreenBackground(getActivity(), R.id.headerLayout);

		// set Rooted Phone title
		UiUtils.setTextResource(getActivity(), R.id.rooted_error_title, R.string.account_associated_title);

		// Set Rooted Phone Message
		String errorMessage = getString(R.string.account_associated_msg1) + "<" + getEmail() + ">" + "\n\n" + getString(R.string.account_associated_msg2);
		// The email is wrapped in angle brackets between the two strings, with a blank line before
		// the second string: msg1 + "<user@host>" + "\n\n" + msg2.
		UiUtils.setText(getActivity(), R.id.rootedMessage, errorMessage);

		rootErrorButton = (ArialButton) getActivity().findViewById(R.id.rootErrorButton);
		rootErrorButton.setOnClickListener(controller);
		rootErrorButton.setText(R.string.finish_bttn);
		getActivity().findViewById(R.id.imageView1).setVisibility(View.GONE);
		getActivity().findViewById(R.id.buttonsOkCancel).setVisibility(View.GONE);

		// Set to 0 only after the screen is built, marking it as waiting for input.
		mode = 0;

	}

	public void sendVerifyRequest() {
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 105;
		pendingMessage.sendToTarget();
	}

	public void sendRefreshRequest() {
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 104;
		pendingMessage.sendToTarget();
	}

	public void enableFinishButton() {

		// Needs finishButton to have been looked up by showSelectExistingAccount first.
		finishButton.setEnabled(true);
		finishButton.setTextColor(getResources().getColor(R.color.button_text_color));
		finishButton.setBackgroundResource(R.drawable.button_default_style);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.initial_login, container, false);
		step = stateVerify;
		ActivationListActivity.setupState = 1;

		// Setup account type
		SignInController.setAccountType("enterprise");

		// Set password text
		passwordField = (ArialEditText) rootView.findViewById(R.id.initial_login_pwdText);
		passwordField.setHint(R.string.password);
		// controller must already exist here, since it is registered as a listener; onCreate
		// creates it and onResume recreates it.
		passwordField.addTextChangedListener(controller);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Set email text
		emailField = (ArialEditText) rootView.findViewById(R.id.initial_login_emailText);
		emailField.setHint(R.string.example_email);
		emailField.addTextChangedListener(controller);
		emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		// Login button starts disabled
		loginButton = (ArialButton) rootView.findViewById(R.id.initLoginBtn);
		loginButton.setOnClickListener(controller);
		loginButton.setEnabled(false);
		loginButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));

		// Hide the create account button
		createAccountButton = (ArialButton) rootView.findViewById(R.id.initLogin_createAccountBtn);
		createAccountButton.setOnClickListener(controller);
		createAccountButton.setVisibility(View.GONE);

		separatorImage = (ImageView) rootView.findViewById(R.id.separator);
		separatorImage.setVisibility(View.GONE);
		signupMessage = (ArialTextView) rootView.findViewById(R.id.signupmsg);
		signupMessage.setVisibility(View.GONE);
		// Update header layout
		updateHeaderLayout();

		// Initial login mode
		mode = 0;

		// Now input validator that will deal with our user details
		TextView[] editList = { emailField, passwordField };
		inputValidator = new CodeInputWatcher(loginButton, editList);

		// Reset GUI
		controller.updateButtonState();

		// Return the view we made
		return rootView;
	}

	public void sendStartRequest() {
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 100;
		pendingMessage.sendToTarget();
	}

	/**
	 * Shows the error screen with the given title and message.
	 */
	public void showRootedError(int titleId, int messageId) {
		// Used for error screens: the caller passes string resource ids for the title and the
		// message, and the button's clicks go to the controller.
		getActivity().setContentView(R.layout.rooted_phone_deny);
		UiUtils.setScreenBackground(getActivity(), R.id.headerLayout);

		// Setup button
		rootErrorButton = (ArialButton) getActivity().findViewById(R.id.rootErrorButton);
		rootErrorButton.setOnClickListener(controller);

		// Set proper error message, title
		UiUtils.setTextResource(getActivity(), R.id.rooted_error_title, titleId);
		UiUtils.setTextResource(getActivity(), R.id.rootedMessage, messageId);

	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 with RESULT_OK finishes the host activity; other codes and results
		// are passed only to super.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// Finish the hosting activity
				getActivity().finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get our controller
		controller = new SignInController(this);

		// Get our two pane variable
		if (getArguments().containsKey("twoPane")) {
			// Expects the fragment to have an arguments Bundle; when the key is absent, twoPane
			// keeps its default of false.
			twoPane = getArguments().getBoolean("twoPane");
		}

	}

	/**
	 * Shows the specified error message on the UI thread.
	 */
	public void showErrorMessage(String errorMessage) {
		// Safe to call from a background thread, because the text update is posted to the UI
		// thread.
		getActivity().runOnUiThread(new SignInEnterpriseTextTask(this, errorMessage));
	}

	/**
	 * Enables or disables the login button for initial login.
	 */
	public void setLoginEnabled(boolean b) {
		// Unlike the initial setup, this also swaps the background, so enabled and disabled
		// buttons look different.
		loginButton.setEnabled(b);
		if (b) {
			loginButton.setTextColor(getResources().getColor(R.color.button_text_color));
			loginButton.setBackgroundResource(R.drawable.button_default_style);
		}
		else {
			loginButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
			loginButton.setBackgroundResource(R.drawable.bt_default_disabled);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked id is the parsed user id given to the button in showSelectExistingAccount.
		controller.selectedOption = checkedId;
		enableFinishButton();
	}

	/**
	 * Refreshes the header for the current twoPane value and rebuilds the controller if onDestroy
	 * dropped it.
	 */
	@Override
	public void onResume() {
		// Inherit
		super.onResume();

		// Update header layout
		updateHeaderLayout();

		// Reinitialize our controller
		if (controller == null) {
			// A new controller is not attached to the existing field and button listeners; those
			// keep whatever controller was registered when they were set up.
			controller = new SignInController(this);
		}
	}

	@Override
	public void onPause() {
		// Inherit
		super.onPause();
	}

	/**
	 * Unregisters and drops the controller; onResume creates a new one when needed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Kill our listeners
		if (controller != null) {
			// Un-register and drop
			controller.unregisterListeners();
			// After this, any method that uses controller, such as showInitialLogin, would fail
			// until onResume creates a new one.
			controller = null;
		}
	}

}
