package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;

import com.melbetia.access.android.R;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrChangePassword;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.HashUtils;
import com.melbetia.access.android.utils.PasswordPolicy;
import com.melbetia.access.android.utils.ServerStatus;

/**
 * Attempt to change password in here
 *
 */
public class ChangePasswordController implements TextWatcher, OnClickListener,
		EventHandler {

	/** number of password attempts */
	int attemptLimit;

	/** The change password screen */
	private ScrChangePassword screen = null;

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
	 * @param screen
	 *            The change password screen
	 */
	public ChangePasswordController(final ScrChangePassword screen) {
		// Registration happens in the constructor, so the controller gets messages on chains 3 and
		// 8 from creation until unregisterListeners removes it from both.
		this.screen = screen;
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
		builder.append(screen.getString(R.string.dlg_reset_pwd1));
		builder.append("\n\n");
		builder.append(screen.getString(R.string.dlg_reset_pwd2));
		String resetMessage = builder.toString();
		String title = screen.getString(R.string.dlg_invalid_current_password_title);
		String positiveButton = screen.getString(R.string.dlg_reset_password);
		String negativeButton = screen.getString(R.string.dlg_close);
		// reset password action
		pendingAction = 1003;
		screen.requestPasswordChange();
		DialogManager.getInstance().showTwoButtonMessageDialog(screen,
				resetMessage, title, positiveButton, "",
				new ChangePasswordDialogListener(pendingAction));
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
			// operation completed
			if (response.getProgress() == 1) {
				pendingAction = 1001;
				screen.requestPasswordChange();
				DialogManager
						.getInstance()
						.showTitledMessageDialog(
								screen,
								screen.getString(R.string.dlg_changepwd_success),
								screen
										.getString(R.string.dlg_title_info), screen.getString(R.string.dlg_ok),
								new ChangePasswordDialogListener(pendingAction));
				// Set after the success dialog is shown; the 1001 handler clears it when OK is
				// pressed.
				passwordChanged = true;
			} else if (response.getProgress() == 5
					|| response.getProgress() == 2
					|| response.getProgress() == 4) {
				// these progress codes are shown as operation errors
				UiUtils.handleOperation(response, screen,
						new ChangePasswordDialogListener(
								1001, response));
			} else {
				// The reply body, when present, carries the attempt counts and the device state.
				screen.requestPasswordChange();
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
						builder.append(screen
										.getString(R.string.dlg_remaining_attempts_warning1));
						builder.append("\n\n");
						builder.append(failedAttempts);
						builder.append(screen
										.getString(R.string.dlg_password_limit_reach_msg));
						String message = builder.toString();
						String title = screen
								.getString(R.string.dlg_pwd_failure_title);
						String positiveButton = screen
								.getString(R.string.dlg_reset_password);
						String negativeButton = screen
								.getString(R.string.dlg_close);
						// reset password action
						pendingAction = 1003;
						DialogManager.getInstance().showTwoButtonMessageDialog(
								screen, message, title, positiveButton,
								negativeButton,
								new ChangePasswordDialogListener(pendingAction));
					}
				} else {
					// Example with a limit of 6: 5 or 4 remaining shows a plain error, 3 remaining
					// adds the count left, and 2 or fewer falls to default.
					switch (failedCounts) {
					case 1:
					case 2:
						pendingAction = 1001;
						screen.requestPasswordChange();
						DialogManager.getInstance().showTitledMessageDialog(
								screen,
								screen.getString(R.string.dlg_invalid_current_password_msg),
								screen.getString(R.string.dlg_invalid_current_password_title),
								screen.getString(R.string.dlg_close),
								new ChangePasswordDialogListener(
										1001));
						break;

					case 3:
						pendingAction = 1001;
						screen.requestPasswordChange();
						String title = screen
								.getString(R.string.dlg_invalid_current_password_title);
						StringBuilder builder = new StringBuilder();
						builder.append(screen
								.getString(R.string.dlg_remaining_attempts_warning1));
						builder.append("\n");
						builder.append(failedAttempts);
						builder.append(screen
								.getString(R.string.dlg_remaining_attempts_warning2));
						String message = builder.toString();
						DialogManager.getInstance().showTitledMessageDialog(
								screen,
								message,
								title,
								screen.getString(R.string.dlg_close),
								new ChangePasswordDialogListener(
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
							builder.append(screen
									.getString(R.string.dlg_password_limit_reach_msg));
							message = builder.toString();
							title = screen.getString(R.string.dlg_invalid_current_password_title);
							pendingAction = 1003;
							screen.requestPasswordChange();
							DialogManager
									.getInstance()
									.showTwoButtonMessageDialog(
											screen,
											message,
											title,
											screen.getString(R.string.dlg_reset_password),
											screen.getString(R.string.dlg_close),
											new ChangePasswordDialogListener(
													pendingAction));
						}
						break;
					}
				}
				// Runs after whichever dialog above was shown.
				if (deviceStatus.equals("disabled")) {
					screen.requestCancelPassword();
				}
			}
			ret = 2;
		}
			break;
		// message for salt request
		case 21: {
			AppLogger.logDebug("Comm",
					"requesting salt complete");
			Operation response = (Operation) arg;
			// Hashing waits for the salt. The same salt is used for the old and the new password.
			if (response.getProgress() == 1) {
				final String strResult = (String) response.getResult();
				CustomXMLParser parser = CustomXMLParser.getInstance();
				String salt = parser.getElementContent(strResult,
						"salt");
				// Here confirmPassword receives the old password and currentPassword the new one.
				// The old password's hash is passed first.
				confirmPassword = screen.getOldPassword();
				currentPassword = screen.getNewPassword();
				startPasswordChange(HashUtils.doubleHashPassword(
						confirmPassword, salt), HashUtils.doubleHashPassword(
						currentPassword, salt));
			}else{
				UiUtils.handleOperation(response, screen,
						new ChangePasswordDialogListener(
								1001, response));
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
			screen.finish();
			break;
		default:
			ret = 3;
		}
		return ret;
	}

	/**
	 * notifier is assigned by registerNotifications in the constructor, so this re-adds the
	 * controller to chain 3 after message 47 removed it. Afterwards notifier points at chain 3.
	 */
	public void resubscribe() {
		if (notifier != null) {
			// subscribe to the normal notification chain
			notifier = ChainRegistry.getChain(3);
			// Uses the same priority as registerNotifications.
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
		PasswordChangeThread p = new PasswordChangeThread(ChangePasswordController.this,currentPassword, newPassword);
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
		currentPassword = screen.getNewPassword();
		// Local validation gets the new password and its confirmation; the old password is not
		// passed to it.
		newPassword = screen.getConfirmPassword();
		confirmPassword = screen.getOldPassword();
		PasswordPolicy.refreshRequirements(false);
		if (PasswordPolicy.getInstance().validateNewPassword(currentPassword,
				newPassword, screen)) {
			screen.showSettingComplete();
			// Only a locally valid form reaches the server: the salt request comes first, and its
			// reply under message 21 starts the change.
			requestSalt();
		} else {
			// OK on this dialog maps to action 1001, which finishes the screen.
			screen.requestCancel();
			errorMessage = PasswordPolicy.getMessage();
			pendingAction = 1001;
			String ok = screen.getString(R.string.dlg_ok);
			errorTitle = screen
					.getString(R.string.set_pwd_local_error_title);
			DialogManager.getInstance().showTitledMessageDialog(screen,
					errorMessage, errorTitle, ok,
					new ChangePasswordDialogListener(pendingAction));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Do nothing
	}

	/***
	 * Request the password salt from the server in the background.
	 */

	public void requestSalt() {
		// Runs on a separate thread. The reply arrives in handle as message 21.
		ChangePasswordSaltRequestThread s= new ChangePasswordSaltRequestThread(ChangePasswordController.this);
		s.start();

	}

	/***
	 * Update button state based on the form state
	 */
	public void updateSaveButton() {
		if (screen.isFormFilled()) {
			screen.setButtonEnabled(true);
		} else {
			screen.setButtonEnabled(false);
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
		// The keyboard is hidden on every click, including ids that fall to default.
		screen.hideKeyboard();

		switch (id) {
		case R.id.changePwdHelpButton: {
			screen.openPasswordHelp();
		}
			break;

		case R.id.changePwdButton: {
			submitPasswordChange();
		}
			break;

		case R.id.rootErrorButton:
			screen.finish();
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
	class ChangePasswordDialogListener implements OnIndexChangedListener {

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
		public ChangePasswordDialogListener(int action) {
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
		public ChangePasswordDialogListener(int action, Operation response) {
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
			// 1000 finishes the screen, 1001 finishes it after the OK, 1002 closes it and 1003
			// opens the reset warning. Any other value does nothing.
			switch (action) {
			// finish the screen
			case 1000: {
				screen.finish();
			}
				break;

			// finish the screen on OK
			case 1001: {
				// Cleared so that a later 1001 dialog starts from false.
				if (passwordChanged) {
					passwordChanged = false;
				}
				screen.requestPasswordChange();
				screen.finish();
			}
				break;

			case 1002:
				screen.closeScreen();
				break;

			// reset password
			case 1003: {
				screen.openResetWarning();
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
