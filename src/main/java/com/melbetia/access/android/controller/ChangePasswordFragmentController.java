package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.ChangePasswordDialogFragment;
import com.melbetia.access.android.fragmenttest.SettingListActivity;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.HashUtils;
import com.melbetia.access.android.utils.PasswordPolicy;
import com.melbetia.access.android.utils.ServerStatus;

/**
 * Attempt to change password in here
 * 
 * 
 */
public class ChangePasswordFragmentController implements TextWatcher,
		OnClickListener, EventHandler {

	/** number of password attempts */
	int attemptLimit;

	/** The change password screen */
	private ChangePasswordDialogFragment fragment = null;

	/** The entered new password */
	private String currentPassword = null;

	/** The new password confirmation */
	private String newPassword = null;

	/** The old password */
	private String confirmPassword = null;

	/** Error title for password change/enrollment dialog boxes */
	private String errorTitle = "";

	/** Error message for password change/enrollment dialog boxes */
	private String errorMessage = "";

	/** Reference to the current notifier */
	private HandlerChain notifier;

	/** Whether the password was changed */
	private boolean passwordChanged = false;

	/** Remaining password attempts reported by the server */
	private int failedAttempts = -1;

	/** Pending action */
	private int pendingAction;

	public boolean finishOnExit = false;

	private int retryCount = 0;

	private int maxRetries = 0;

	private int timeoutSeconds = 0;

	private int lockoutCount = 0;

	private int lastErrorCode = 0;

	/***
	 * Constructor
	 * 
	 * @param fragment
	 *            The change password fragment
	 */
	public ChangePasswordFragmentController(final ChangePasswordDialogFragment fragment) {
		// Registration happens in the constructor, so the controller gets messages on chains 3 and
		// 8 until unregisterListeners removes it from both.
		this.fragment = fragment;
		registerNotifications();
	}

	/***
	 * Stop listening on the normal notification chain
	 */
	private void subscribeDefault() {
		// Only chain 3 is left; the controller stays on chain 8.
		ChainRegistry.getChain(3).removeHandler(this);
	}

	/***
	 * Show reset password dialog
	 */
	private void showResetPasswordDialog() {
		// Offered once no attempts remain or the account is locked. The positive button maps to
		// action 1003, which opens the reset warning.
		StringBuilder builder = new StringBuilder();
		builder.append(fragment.getString(R.string.dlg_reset_pwd1));
		builder.append("\n\n");
		builder.append(fragment.getString(R.string.dlg_reset_pwd2));
		String resetMessage = builder.toString();
		String title = fragment
				.getString(R.string.dlg_invalid_current_password_title);
		String positiveButton = fragment
				.getString(R.string.dlg_reset_password);
		String negativeButton = fragment
				.getString(R.string.dlg_close);
		// reset password action
		pendingAction = 1003;
		fragment.sendWarningMessage();
		DialogManager.getInstance().showTwoButtonMessageDialog(fragment.getActivity(),
				resetMessage, title, positiveButton, "",
				new ChangePasswordFragmentDialogListener(pendingAction));
	}

	/***
	 * Handle notifications
	 * 
	 * @see com.melbetia.access.android.notification.EventHandler#handle(int, java.lang.Object)
	 */
	@Override
	public int handle(int messageId, Object arg) {
		// Returns 2 for messages 7 and 21, 3 for messages not handled here, and -1 for 47 and 42.
		int ret = -1;
		switch (messageId) {
		// message for password change status
		case 7: {
			// Progress 1 counts as success, and 5, 2 and 4 go to the generic operation error
			// handler. Any other value is handled below as a refused change.
			Operation response = (Operation) arg;
			// Set on every message 7, whatever the outcome. A click on changePwdButton clears it
			// again, and the 1001 handler checks it before opening the security list.
			Main.passwordResponseReceived=true;
			// operation completed
			if (response.getProgress() == 1) {
				pendingAction = 1001;
				fragment.sendWarningMessage();
				DialogManager
						.getInstance()
						.showTitledMessageDialog(
								fragment.getActivity(),
								fragment.getString(R.string.dlg_changepwd_success),
								fragment
										.getString(R.string.dlg_title_info), fragment.getString(R.string.dlg_ok),
								new ChangePasswordFragmentDialogListener(
										pendingAction));
				passwordChanged = true;
				// Only a successful change marks the stored password valid and clears the
				// pending-change flag.
				PolicyStore.setPasswordValid(true);
				Main.passwordChangePending=false;
			} else if (response.getProgress() == 5
					|| response.getProgress() == 2
					|| response.getProgress() == 4) {
				// these progress codes are shown as operation errors
				UiUtils.handleOperation(response, fragment.getActivity(),
						new ChangePasswordFragmentDialogListener(
								1001, response));
			} else {
				// The reply body, when present, carries the attempt counts and the device state.
				fragment.sendWarningMessage();
				final String strResult = (String) response.getResult();
				String deviceStatus = "";
				boolean isLocked = false;

				// With no body, failedAttempts keeps its previous value (initially -1),
				// deviceStatus stays empty and isLocked stays false.
				if (strResult != null) {
					ServerStatus.getInstance().parseResponse(strResult);
					failedAttempts = ServerStatus.getInstance()
							.getRemainingAttempts();
					deviceStatus = ServerStatus.getInstance().getDeviceStatus();
					isLocked = ServerStatus.getInstance().isLocked();
				}
				attemptLimit = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().getNumTries();
				// Failures used so far. Example: a limit of 6 with 4 remaining gives 2; with -1
				// remaining (no body yet) it gives 7.
				int failedCounts = attemptLimit - failedAttempts;
				// With a limit of 4 or fewer, each failure either offers a reset or shows the
				// remaining count. The numbered cases below apply only to larger limits.
				if (attemptLimit <= 4) {
					if (isLocked || failedAttempts <= 0) {
						showResetPasswordDialog();
					} else if (failedAttempts > 0) {
						StringBuilder builder = new StringBuilder();
						builder.append(fragment
								.getString(R.string.dlg_remaining_attempts_warning1));
						builder.append("\n\n");
						builder.append(failedAttempts);
						builder.append(fragment
								.getString(R.string.dlg_password_limit_reach_msg));
						String message = builder.toString();
						String title = fragment
								.getString(R.string.dlg_pwd_failure_title);
						String positiveButton = fragment
								.getString(R.string.dlg_reset_password);
						String negativeButton = fragment
								.getString(R.string.dlg_close);
						// reset password action
						pendingAction = 1003;
						DialogManager
								.getInstance()
								.showTwoButtonMessageDialog(
										fragment.getActivity(),
										message,
										title,
										positiveButton,
										negativeButton,
										new ChangePasswordFragmentDialogListener(
												pendingAction));
					}
				} else {
					// Example with a limit of 6: 5 or 4 remaining shows a plain error, 3 remaining
					// adds the count left, and 2 or fewer falls to default.
					switch (failedCounts) {
					case 1:
					case 2:
						pendingAction = 1001;
						fragment.sendWarningMessage();
						DialogManager
								.getInstance()
								.showTitledMessageDialog(
										fragment.getActivity(),
										fragment.getString(R.string.dlg_invalid_current_password_msg),
										fragment.getString(R.string.dlg_invalid_current_password_title),
										fragment
												.getString(R.string.dlg_close),
										new ChangePasswordFragmentDialogListener(
												1001));
						break;

					case 3:
						pendingAction = 1001;
						fragment.sendWarningMessage();
						String title = fragment
								.getString(R.string.dlg_invalid_current_password_title);
						StringBuilder builder = new StringBuilder();
						builder.append(fragment
								.getString(R.string.dlg_remaining_attempts_warning1));
						builder.append("\n");
						builder.append(failedAttempts);
						builder.append(fragment
								.getString(R.string.dlg_remaining_attempts_warning2));
						String message = builder.toString();
						DialogManager
								.getInstance()
								.showTitledMessageDialog(
										fragment.getActivity(),
										message, title,
										fragment.getString(R.string.dlg_close),
										new ChangePasswordFragmentDialogListener(
												1001));
						break;
					default:
						// Zero or negative remaining, including the initial -1, offers only the
						// reset.
						if (failedAttempts <= 0) {
							showResetPasswordDialog();
						} else {
							builder = new StringBuilder();
							builder.append(failedAttempts);
							builder.append(fragment
									.getString(R.string.dlg_password_limit_reach_msg));
							message = builder.toString();
							title = fragment
									.getString(R.string.dlg_invalid_current_password_title);
							pendingAction = 1003;
							fragment.sendWarningMessage();
							DialogManager
									.getInstance()
									.showTwoButtonMessageDialog(
											fragment.getActivity(),
											message,
											title,
											fragment.getString(R.string.dlg_reset_password),
											fragment.getString(R.string.dlg_close),
											new ChangePasswordFragmentDialogListener(
													pendingAction));
						}
						break;
					}
				}
				// Runs after whichever dialog above was shown.
				if (deviceStatus.equals("disabled")) {
					fragment.sendResetMessage();
				}
			}
			ret = 2;
		}
			break;
		// message for salt request
		case 21: {
			AppLogger.logDebug("Comm", "requesting salt complete");
			Operation response = (Operation) arg;
			// Hashing waits for the salt. The same salt is used for the old and the new password.
			if (response.getProgress() == 1) {
				final String strResult = (String) response.getResult();
				CustomXMLParser parser = CustomXMLParser.getInstance();
				String salt = parser.getElementContent(strResult, "salt");
				// Here confirmPassword receives the old password and currentPassword the new one.
				// The old password's hash is passed first.
				confirmPassword = fragment.getOldPassword();
				currentPassword = fragment.getNewPassword();
				startPasswordChange(
						HashUtils.doubleHashPassword(confirmPassword, salt),
						HashUtils.doubleHashPassword(currentPassword, salt));
			}else{
				UiUtils.handleOperation(response,fragment.getActivity(), new ChangePasswordFragmentDialogListener(1001, response));
			}
			ret = 2;
		}
			break;
		case 47:
			// stop listening on the normal notification chain
			finishOnExit = true;
			// Messages on chain 8 still arrive after this; resubscribe puts the controller back on
			// chain 3.
			subscribeDefault();
			break;

		case 42:
			fragment.getActivity().finish();
			break;
		default:
			ret = 3;
		}
		return ret;
	}
	
	/**
	 * notifier is assigned by registerNotifications in the constructor, so this re-adds the
	 * controller to chain 3 after message 47 removed it.
	 */
	public void resubscribe() {
		if (notifier != null) {
			// subscribe to the normal notification chain
			notifier = ChainRegistry.getChain(3);
			notifier.addHandler(this, 1000);
		}
	}

	/***
	 * Start change password
	 * 
	 * @param currentPassword
	 *            Current password
	 * @param newPassword
	 *            New password
	 */

	public void startPasswordChange(final String currentPassword,
			final String newPassword) {
		// The arguments are the salted double hashes from message 21. The request runs on its own
		// thread, so handle returns without waiting.
		FragmentPasswordChangeThread p = new FragmentPasswordChangeThread(
				ChangePasswordFragmentController.this, currentPassword,
				newPassword);
		p.start();

	}

	/***
	 * Update save button state based on form validator
	 * 
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */

	@Override
	public void afterTextChanged(Editable s) {
		updateSaveButton();
	}

	/***
	 * Submit password change data and check input values
	 */
	public void submitPasswordChange() {
		// Read the entered passwords and validate them locally
		currentPassword = fragment.getNewPassword();
		// Local validation gets the new password and its confirmation; the old password is not
		// passed to it.
		newPassword = fragment.getConfirmPassword();
		confirmPassword = fragment.getOldPassword();
		PasswordPolicy.refreshRequirements(false);
		if (PasswordPolicy.getInstance().validateNewPassword(currentPassword,newPassword, fragment.getActivity())) {
			// The progress shown here is removed by the 1001 handler when no change succeeded.
			fragment.showProgressDialog();
			requestSalt();
		} else {
			// OK on this dialog maps to action 1001, which only dismisses the progress because
			// passwordChanged is false.
			fragment.sendErrorMessage();
			errorMessage = PasswordPolicy.getMessage();
			pendingAction = 1001;
			String ok = fragment.getString(R.string.dlg_ok);
			errorTitle = fragment
					.getString(R.string.set_pwd_local_error_title);
			DialogManager.getInstance().showTitledMessageDialog(
					fragment.getActivity(), errorMessage, errorTitle, ok,
					new ChangePasswordFragmentDialogListener(pendingAction));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	/***
	 * Request the password salt from the server in the background.
	 */

	public void requestSalt() {
		// Runs on a separate thread. The reply arrives in handle as message 21.
		FragmentSaltRequestThread s = new FragmentSaltRequestThread(
				ChangePasswordFragmentController.this);
		s.start();

	}

	/***
	 * Update button state based on the form state
	 */
	public void updateSaveButton() {
		if (fragment.allFieldsFilled()) {
			fragment.setSubmitEnabled(true);
		} else {
			fragment.setSubmitEnabled(false);
		}
	}

	/***
	 * Unregister from the notification chains
	 */
	public void unregisterListeners() {
		// leave the normal notification chain
		ChainRegistry.getChain(3).removeHandler(this);
		// leave chain 8
		ChainRegistry.getChain(8).removeHandler(this);
	}

	/***
	 * Register for local notifications
	 */
	public void registerNotifications() {
		// subscribe to the normal notification chain
		notifier = ChainRegistry.getChain(3);
		// Both chains use priority 1000. notifier ends up pointing at chain 8, which is what
		// resubscribe tests for null.
		notifier.addHandler(this, 1000);
		// subscribe to chain 8
		notifier = ChainRegistry.getChain(8);
		notifier.addHandler(this, 1000);
	}

	/***
	 * Handle button click
	 * 
	 * @param v
	 *            View
	 */

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		fragment.hideKeyboard();

		switch (id) {
		case R.id.changePwdHelpButton: {
			fragment.openPasswordHelp();
		}
			break;

		case R.id.changePwdButton: {
			// Cleared before each submission, so the flag reflects only a reply to this attempt.
			Main.passwordResponseReceived=false;
			submitPasswordChange();
		}
			break;

		case R.id.rootErrorButton:
			fragment.getActivity().finish();
			break;

		default:
			// Do nothing
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing

	}

	/***
	 * Dialog item handler for alert dialogs
	 * 
	 * 
	 */
	class ChangePasswordFragmentDialogListener implements OnIndexChangedListener {

		/** Pending action */
		private int action;

		/** Operation response */
		private Operation response;

		/** int response code */
		private int responseCode;

		/** int response status */
		private int responseStatus;

		/** Flag to indicate whether a response exists */
		private boolean hasResponse;

		/***
		 * Constructor that sets the pending action
		 * 
		 * @param action
		 *            Pending action
		 */
		public ChangePasswordFragmentDialogListener(int action) {
			this.action = action;
		}

		/***
		 * Constructor that sets a pending response
		 * 
		 * @param action
		 *            Pending action
		 * @param response
		 *            Response
		 */
		public ChangePasswordFragmentDialogListener(int action,
				Operation response) {
			// response must not be null, because its code and progress are read right away.
			this.response = response;
			responseCode = response.getResultCode();
			responseStatus = response.getProgress();
			this.action = action;
			hasResponse = true;
		}

		/***
		 * Handle the result
		 * 
		 * @param response
		 *            Response
		 */
		private void handleResult(Operation response) {
			// 1000 finishes the activity, 1001 acts on the OK, 1002 closes the screen and 1003
			// opens the reset warning. Any other value does nothing.
			switch (action) {
			// finish the activity
			case 1000: {
				fragment.getActivity().finish();
			}
				break;

			// finish on OK
			case 1001: {
				// Cleared so that a later 1001 dialog starts from false.
				if (passwordChanged) {
					passwordChanged = false;
					// After a success, a fragment shown as a dialog is only dismissed. In
					// single-pane layout the host activity finishes; in two-pane layout it stays.
					if (fragment.showAsDialog) {
						fragment.dismissDialog();
					} else {
						if (!SettingListActivity.twoPane) {
							fragment.sendWarningMessage();
							// getActivity returns null once the fragment is detached, and
							// finishing is then skipped.
							if (fragment.getActivity() != null) {
								fragment.dismissDialog();
								fragment.getActivity().finish();
							}
						} else {
							fragment.sendErrorMessage();
						}
						// Opens the security list only when it was requested and a message 7 reply
						// arrived after the last submit click.
						if(Main.returnToSecurityList && Main.passwordResponseReceived)
						fragment.openSecurityList();
					}
				} else {
					// No success yet, as after a local validation or server error. Only the
					// progress shown on submit is removed.
					fragment.dismissProgress();
				}
			}
				break;

			case 1002:
				fragment.getActivity().finish();
				break;

			// reset password
			case 1003: {
				fragment.openResetWarning();
			}
				break;
				
			}
		}

		/***
		 * Show the error dialog for the operation
		 * 
		 * @param response
		 */
		private void showError(Operation response) {
			UiUtils.startOperation(response);
		}

		/***
		 * Handle the button click
		 * 
		 * @see com.melbetia.access.android.ui.OnIndexChangedListener#onIndexChanged(int)
		 */

		@Override
		public void onIndexChanged(int index) {
			switch (index) {
			// Positive button
			case DialogInterface.BUTTON_POSITIVE: {
				// Listeners built with only an action pass null here. handleResult does not read
				// its argument.
				if (hasResponse) {
					handleResult(response);
				} else {
					handleResult(null);
				}
			}
				break;
			// Negative button
			case DialogInterface.BUTTON_NEGATIVE: {
				// The negative button shows the operation error only for actions 1001 and 1002.
				// For 1000 and 1003 it does nothing here.
				if (action != 1000
						&& action != 1003) {
					showError(response);
				}
			}
				break;
			}
		}

	}

}
