/*
 * Decides whether a browser or messenger tap may go ahead. A server risk check runs on a worker
 * thread while this object listens on chain 3. handle takes the result, stops listening and looks
 * up the risk action for the tapped tab. It then opens the screen, shows a warning or deny dialog,
 * or goes on to the root check and then the MDM enrollment check. dialogState, rootAction and
 * mdmAction record which dialog is up, and DialogCallback reads them on a button press to open the
 * tab, go to the next check, enroll or retry.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.policy.config.ServerPolicy;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.RootDetector;

public class RiskController implements EventHandler {
	private HandlerChain notifier;
	private Activity activity =null;
	private int dialogCode;
	private HomeScreen homeScreen = null;
	/**
	 * -1 while no MDM decision is pending; 6, 7 or 8 for the ALLOW, WARN and DENY enrollment
	 * actions.
	 */
	private int mdmAction = -1;
	/**
	 * 1, 2 or 5 for the ALLOW, DENY and WARN root actions; only 5 changes how a button press is
	 * handled.
	 */
	private int rootAction;
	private DialogManager dialog;
	private ServerPolicy mdmStatus;
	/**
	 * -1 when none of these dialogs is up; 10 means risk warning, 11 risk deny, 12 messenger
	 * disabled.
	 */
	private int dialogState = -1;
	Operation currentRequest = null;

	public RiskController(Activity activity, HomeScreen homeScreen2) {
		this.activity = activity;
		homeScreen = homeScreen2;
		mdmStatus = PolicyStore.getReadyInstance();

	}

	private void registerListener(int notificationId) {
		AppLogger.logInfo("Progress", "registerListener");
		notifier = ChainRegistry.getChain(notificationId);
		notifier.addHandler(this, 1000);
	}

	private void unregisterListener(int notificationId) {
		AppLogger.logInfo("Progress", "unRegisterListener");
		notifier = ChainRegistry.getChain(notificationId);
		notifier.removeHandler(this);
	}

	/**
	 * Returns 2 once a result is dealt with, 3 for ids it does not handle, and -1 after finishing
	 * the activity on 42.
	 */
	@Override
	public int handle(int notificationId, Object data) {

		AppLogger.logInfo("Progress", "eventNotify Type=" + notificationId);

		switch (notificationId) {
			// Result ids 10, 11, 48 and 64 first drop the chain 3 registration; refreshFromServer,
			// startLicenseRefresh and a retry register it again.
			case 10: {
				unregisterListener(3);
				currentRequest = (Operation) data;
				currentRequest.getProgress();
				return 2;
			}

			case 11: {
				unregisterListener(3);

				currentRequest = (Operation) data;

				int status = currentRequest.getProgress();
				// A progress of 1 starts NotifyThread, which listens on chain 3 once more.
				if (status == 1) {

					refreshFromServer();
					return 2;
				}
				break;
			}
			case 28: {
				// The operation is kept only when the payload is one, and the chain 3 registration
				// stays in place.
				if (data instanceof Operation) {
					currentRequest = (Operation) data;
				}
				return 2;
			}
			case 42: {
				if (activity != null) {
					activity.finish();
				}
				return -1;

			}
			case 48: {
				unregisterListener(3);
				currentRequest = (Operation) data;
				// Stores the url element parsed from the XML result string as the home URL.
				if (currentRequest.getProgress() == 1) {
					String result = (String) currentRequest.getResult();
					String url = CustomXMLParser.getInstance().getElementContent(
							result, "url");
					PolicyStore.setHomeUrl(url);
					return 2;
				}
				break;
			}

			case 64: {
				unregisterListener(3);
				currentRequest = (Operation) data;
				AppLogger.logInfo("Progress", "Send Dev Empty Notified");
				// The progress dialog closes before any branch runs, so it is gone whether the
				// screen opens, a dialog appears or the request failed.
				homeScreen.dismissProgressDialog();
				if (currentRequest.getProgress() == 1) {
					// 2: browser tab, 3: messenger tab
					if (homeScreen.getSelectedTab() == 2) {
						// Example: on the browser tab, WARN calls showWarningDialog, which sets
						// dialogState 10, and button -1 then opens the browser. A null or empty
						// action sends the browser through the root and MDM checks but opens the
						// messenger directly. An action that matches none of the three names opens
						// nothing.
						Object input = PolicyStore.getRiskScoreAction(
								currentRequest.getResult().toString(),
								2);

						String action = null;
						if (input != null && !input.equals("")) {
							action = (String) input;
						}

						// Action
						if (input != null && action != null) {
							if (action.equalsIgnoreCase("ALLOW")) {
								homeScreen.openBrowser();
							}
							if (action.equalsIgnoreCase("WARN")) {
								// Show Warning Dialog
								this.showWarningDialog();
							}
							if (action.equalsIgnoreCase("DENY")) {
								// Show Deny Dialog
								this.showDenyDialog();
							}
						} else {
							this
									.handleRootedDevice();
						}
					} else if (homeScreen.getSelectedTab() == 3) {
						Object input = PolicyStore.getRiskScoreAction(
								currentRequest.getResult().toString(),
								3);

						String action = null;
						if (input != null && !input.equals("")) {
							action = (String) input;
						}

						// Action
						if (input != null && action != null) {
							if (action.equalsIgnoreCase("ALLOW")) {
								homeScreen.openMessenger();
							}
							if (action.equalsIgnoreCase("WARN")) {
								// Show Warning Dialog
								this.showWarningDialog();
							}
							if (action.equalsIgnoreCase("DENY")) {
								// Show Deny Dialog
								this.showDenyDialog();
							}
						} else {
							homeScreen.openMessenger();
						}
					}

					Main.forceRootWarning = false;
					return 2;
				} else {
					// For any other progress the callback keeps the operation, so button -2 can
					// restart it through startOperation.
					UiUtils.handleOperation(currentRequest, activity, new DialogCallback(1001,currentRequest));
					return 2;
				}
			}

			default:
				return 3;
		}


		// Reached only by ids 11 and 48 when the progress is not 1.
		return 2;
	}


	/**
	 * Listens on chain 3 before starting the thread, so its result reaches handle.
	 */
	public void refreshFromServer() {
		registerListener(3);
		NotifyThread thread = new NotifyThread(RiskController.this);
		thread.start();

	}

	public void startLicenseRefresh() {
		// Each check starts afresh, so a dialog state left by an earlier pass does not steer the
		// buttons of this one.
		dialogState = -1;
		// Registration comes before the thread starts, so a quick reply is not posted before this
		// handler is on the chain.
		registerListener(3);

		LicenseRefreshThread licenseThread = new LicenseRefreshThread(RiskController.this);
		licenseThread.start();

	}


	/**
	 * Both risk dialogs use dialogCode 1001; the title names the browser for tab 2 and the
	 * messenger for any other tab.
	 */
	public void showWarningDialog() {
		String msg, title, leftbutton, rightButton;

		dialogState = 10;
		dialogCode = 1001;
		activity.getString(R.string.dlg_risk_warn_title);
		if(homeScreen.getSelectedTab() == 2){
			title = activity.getString(R.string.dlg_risk_warn_title,"Secure Browser");
		}else{
			title = activity.getString(R.string.dlg_risk_warn_title,"Beacon Chat");
		}
		msg = activity.getString(R.string.dlg_risk_warn_msg);
		leftbutton = activity.getString(R.string.dlg_btn_continue);
		rightButton = activity.getString(R.string.dlg_cancel);

		dialog = DialogManager.getInstance();
		dialog.showTwoButtonMessageDialog(activity, msg, title, leftbutton,
				rightButton, new DialogCallback(dialogCode));

	}

	public void showDenyDialog() {
		String msg, title, leftbutton;

		dialogState = 11; // showing Deny Dialog
		dialogCode = 1001;
		if(homeScreen.getSelectedTab() == 2){
			title = activity.getString(R.string.dlg_risk_deny_title,"Secure Browser");
		}else{
			title = activity.getString(R.string.dlg_risk_deny_title,"Beacon Chat");
		}
		msg = activity.getString(R.string.dlg_risk_deny_msg);
		leftbutton = activity.getString(R.string.dlg_ok);

		dialog = DialogManager.getInstance();
		dialog.showTitledMessageDialog(activity, msg, title, leftbutton, new DialogCallback(dialogCode));
	}

	/**
	 * MDM is skipped when it is disabled or when Main.mdmCheckSkipped is set. For WARN, the third
	 * button (index -3) of the three-button dialog opens the selected tab. For DENY, a background
	 * task reports the denied login before the dialog appears. The enrollment action must not be
	 * null, since each comparison calls equalsIgnoreCase on it.
	 */
	public void handleBrowserAccess() {
		if (PolicyStore.isMdmEnabled() == false
				|| (PolicyStore.isMdmEnabled() == true && Main.mdmCheckSkipped == true)) {
			homeScreen.openBrowser();
		} else {
			String action = mdmStatus.getMdmEnrollmentLoginAction();
			AppLogger.logInfo("mdm", "on browser click" + action);
			if (action.equalsIgnoreCase("ALLOW")) {
				mdmAction = 6;
				homeScreen.openBrowser();
			} else if (action.equalsIgnoreCase("WARN")) {
				mdmAction = 7;
				String msg, title, leftbutton, rightButton, centerButton;

				title = activity.getString(R.string.dlg_mdm_warn_title);

				msg = activity.getString(R.string.dlg_mdm_warn_msg);

				leftbutton = activity.getString(R.string.dlg_mdm_enroll);
				rightButton = activity.getString(R.string.dlg_cancel);
				centerButton = activity.getString(R.string.dlg_btn_continue);
				dialogCode = 1001;
				dialog = DialogManager.getInstance();
				dialog.showThreeButtonMessageDialog(activity, msg, title,
						leftbutton, rightButton, centerButton,
						new DialogCallback(dialogCode));
			} else if (action.equalsIgnoreCase("DENY")) {
				MdmLoginTask task = new MdmLoginTask();
				// The report runs on a background thread, and the dialog appears without waiting
				// for it.
				task.execute();
				mdmAction = 8;
				String msg, title, leftbutton, rightButton;
				title = activity.getString(R.string.dlg_mdm_deny_title);
				msg = activity.getString(R.string.dlg_mdm_deny_msg);
				leftbutton = activity.getString(R.string.dlg_mdm_enroll);
				rightButton = activity.getString(R.string.dlg_cancel);
				dialogCode = 1001;
				dialog = DialogManager.getInstance();
				dialog.showTwoButtonMessageDialog(activity, msg, title,
						leftbutton, rightButton, new DialogCallback(dialogCode));

			}
		}

	}

	/**
	 * Example: on a rooted device with policy WARN and no earlier acceptance, rootAction becomes 5
	 * and the warning appears. Button -1 then finds dialogState -1, rootAction 5 and mdmAction -1,
	 * and moves on to handleBrowserAccess. An unknown action shows an error dialog with code 1000,
	 * whose button -1 finishes the activity and shuts down services.
	 */
	public void handleRootedDevice() {
		AppLogger.logInfo("root", " home controller getJailBrokeDeviceAction");
		// mdmAction and dialogState are reset so that button handling treats the next dialog as a
		// root dialog, not an MDM or risk one. The root check always runs before the MDM check.
		mdmAction = -1;
		dialogState = -1;

		if(RootDetector.isSecurityCompromised() == false){
			handleBrowserAccess();
		}else{
			String action = null, msg, title, leftbutton, rightButton;
			action = mdmStatus.getJailBrokeDeviceLoginAction();
			AppLogger.logInfo("root", " home controller action: " + action);

			if (action.equalsIgnoreCase("ALLOW")) {
				rootAction = 1;
				handleBrowserAccess();
			} else if (action.equalsIgnoreCase("WARN")) {
				// A warning already accepted is skipped unless Main.forceRootWarning asks for it
				// again; the flag is cleared on both paths.
				if ((Main.rootWarningAccepted == true) && Main.forceRootWarning == false) {
					handleBrowserAccess();
				} else {
					rootAction = 5;
					dialogCode = 1001;
					msg = activity.getString(R.string.msg_phone_rooted_warning);

					title = activity.getString(R.string.rootedPhoneWarningTitle);

					leftbutton = activity.getString(R.string.ok);
					rightButton = activity.getString(R.string.dlg_cancel);
					dialog = DialogManager.getInstance();
					dialog.showTwoButtonMessageDialog(activity, msg, title,
							leftbutton, rightButton, new DialogCallback(
							dialogCode));
				}
				Main.forceRootWarning = false;
			} else if (action.equalsIgnoreCase("DENY")) {

				rootAction = 2;
				dialogCode = 1001;
				msg = activity.getString(R.string.msg_phone_rooted_info);

				title = activity.getString(R.string.titleDeny);

				leftbutton = activity.getString(R.string.ok);

				dialog = DialogManager.getInstance();
				dialog.showTitledMessageDialog(activity, msg, title,
						leftbutton, new DialogCallback(dialogCode));
				Main.forceRootWarning = false;

			} else {
				dialogCode = 1000;
				title = activity.getString(R.string.dlg_internal_error_title);
				msg = activity.getString(R.string.dlg_noTags_received);
				leftbutton = activity.getString(R.string.ok);
				DialogManager.getInstance()
						.showTitledMessageDialog(activity, msg, title,
								leftbutton, new DialogCallback(dialogCode));

			}
		}
	}

	public void requestMdmLogin() {
		String[] params = {"mdm_login_level_access","denied"};

		DeviceReporter.getInstance().sendReport(6,params);
	}

	/**
	 * Runs requestMdmLogin off the UI thread and returns no result.
	 */
	class MdmLoginTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			requestMdmLogin();
			return null;
		}

	}
	
	/**
	 * dialogState 12 makes this dialog's OK button open the security list.
	 */
	public void showMessengerDisabledDialog(){
        String title, msg, leftbutton;

        title = activity.getString(R.string.messenger_disabled_dlg);

        msg = activity.getString(R.string.messenger_disabled_msg);
        
        leftbutton = activity.getString(R.string.dlg_ok);
        
        dialog = DialogManager.getInstance();
        dialogState =12;
        dialog.showTitledMessageDialog(activity, msg, title, leftbutton, new DialogCallback(1001));
        
		
	}

	/**
	 * Clearing the field means a second call does nothing until another dialog is shown.
	 */
	public void dismissDialog() {
		if(dialog != null){
			dialog.dismissDialog();
			dialog = null;
		}
		
	}

	/**
	 * Button handler for the dialogs above: actionCode 1000 marks the error dialog that ends the
	 * app, and 1001 marks all the others. The state it acts on is read from RiskController when
	 * the button is pressed, not when the callback is created.
	 */
	class DialogCallback implements OnIndexChangedListener {
		private Operation request = null;
		private boolean hasRequest = false;
		private int requestId;
		private int requestType;
		private int actionCode;

		public DialogCallback(int formActionCode) {
			actionCode = formActionCode;
		}

		/**
		 * Only this constructor stores an operation and sets hasRequest, which startOperation uses
		 * to register on chain 3 again.
		 */
		public DialogCallback(int formActionCode, Operation data) {
			request = data;
			requestId = data.getResultCode();
			requestType = data.getProgress();
			actionCode = formActionCode;
			hasRequest = true;
		}

		@Override
		public void onIndexChanged(int index) {
			AppLogger.logInfo("Dialog", "dialog on click listener controller with " + index + " action "
					+ actionCode);
			switch (index) {

				case -1 : {
					handleAction(request);
					return;
				}

				case -3 : {
					if (homeScreen.getSelectedTab() == 2) {
						homeScreen.openBrowser();
					} else if (homeScreen.getSelectedTab() == 3) {
						homeScreen.openMessenger();
					}
					return;
				}

				// The negative button does nothing for the error dialog, the risk warning or an
				// MDM dialog. After a root warning it goes to handleBrowserAccess only when MDM is
				// off and the enrollment action is not Allow. In every other case it restarts the
				// stored operation.
				case -2 : {
					if(actionCode == 1000){
						return;
					}
					if (dialogState == 10 ) {
						return;
					}
					else if (rootAction == 5
							&& mdmAction == -1) {
						if (PolicyStore.isMdmEnabled() == true
								|| mdmStatus.getMdmEnrollmentLoginAction().equalsIgnoreCase("Allow")){
							return;
						}else{
							handleBrowserAccess();
							return;
						}
					}
					else if(mdmAction != -1){
						return;
					}
					startOperation (request);

					return;
				}

			}
		}

		private void startOperation(Operation operationInfo) {
			// The retried request's result comes back on chain 3, where handle() stopped listening.
			if (hasRequest) {
				registerListener(3);
			}
			UiUtils.startOperation(operationInfo);
		}

		private void handleAction(Operation data) {
		switch (actionCode) {

		case 1000:
			homeScreen.finishActivity();
			Main.shutdownServices(activity);
			Main.postToChain(42, null, 8);
			break;

		// Checked in order: messenger disabled opens the security list and clears the state; deny
		// does nothing; warning opens the selected tab; an accepted root warning continues to the
		// MDM check; any MDM dialog opens the device admin screen and finishes this activity.
		case 1001:

			if (dialogState == 12) {
				homeScreen.openSecurityList();
				dialogState = -1;
			} else if (dialogState == 11) {
				return;
			} else if (dialogState == 10) {
				if (homeScreen.getSelectedTab() == 2) {
					homeScreen.openBrowser();
				} else if (homeScreen.getSelectedTab() == 3) {
					homeScreen.openMessenger();
				}
			} else if (rootAction == 5
					&& mdmAction == -1) {
				handleBrowserAccess();
			} else if (mdmAction != -1) { // For MDM Enroll

				Intent i = new Intent(activity,ScrDeviceAdminActivity.class);
				i.putExtra("launched_from_security_center", true);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        		activity.startActivity(i);
        		activity.finish();
			}

			break;

		default:
			return;
		}
			
		}
		
	}
}
