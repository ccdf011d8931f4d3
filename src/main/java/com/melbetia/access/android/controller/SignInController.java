/*
 * Runs the sign-in screen's server exchange as a chain of operations, each sent on its own thread
 * and answered through handle(). A login click validates the email and sends 44 for consumer
 * accounts, 43 otherwise; success on either requests salt (21). The salt reply either hashes the
 * password with several salts and sends activation (46), or hashes it with one and sends sign-in
 * (39). The 46 reply signs in with the only licensed account or waits for a choice. Later replies
 * (12, 62, 4) apply policy and VPN data and report device state, and failures show an error dialog
 * that can run pendingAction.
 */
package com.melbetia.access.android.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RadioGroup;

import com.melbetia.access.android.FeatureRegistry;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.activation.Activator;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.mdm.DeviceInfo;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.SignInEnterpriseFragment;
import com.melbetia.access.android.utils.AccountConfig;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.FileUtils;
import com.melbetia.access.android.utils.HashUtils;
import com.melbetia.access.android.utils.RootDetector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInController implements TextWatcher, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		EventHandler, OnIndexChangedListener {

	private SignInEnterpriseFragment fragment = null;
	/**
	 * Password text from the fragment; the input to every hash built from the server's salts.
	 */
	private String key = null;
	String email = null;
	private final int stepOne = 1;
	private final int stepTwo = 2;
	private final int stepThree = 3;
	private final int stepFour = 4;
	private final int stepFive = 5;
	private final int stepSix = 6;
	private final int stepTwelve = 12;
	private HandlerChain notifier;
	private String errorTitle = "Invalid Password";
	private String errorMessage = "";
	private String errorButtonText = "OK";
	private String deviceStatus = null;
	/**
	 * Sent with enterprise login (43) and with every sign-in (39) request.
	 */
	String deviceId = "0";
	/**
	 * Account chosen in the radio group, as its view id, which is later sent as the account id; -1
	 * means none chosen, and then the finish button sends no sign-in.
	 */
	public int selectedOption = -1;
	/**
	 * Set before each error dialog: 1000 makes runPendingAction restart from the start screen,
	 * while 1001 matches no case there and does nothing.
	 */
	private int pendingAction;
	private int rootErrorState;
	/**
	 * Static, so every controller and ConsumerLoginThread share one value; the radio group sets
	 * it.
	 */
	public static String accountType = "";

	public SignInController(SignInEnterpriseFragment frag) {
		fragment = frag;
		registerListeners();
	}

	/**
	 * Hashes the password with each salt and joins the results with commas, with no trailing
	 * comma: salts [a, b, c] give h(a),h(b),h(c), and count reaching size-1 marks the last
	 * element.
	 */
	private String joinEncrypted(ArrayList<String> encOptions) {
		int count = 0;
		String encOptionStr = "";
		Iterator<String> iter = encOptions.iterator();
		int len = encOptions.size();
		while (iter.hasNext()) {
			if (count == len - 1) {
				encOptionStr += HashUtils.doubleHashPassword(key, iter.next());
			} else {
				encOptionStr += HashUtils.doubleHashPassword(key, iter.next())
						+ ",";
			}
			count++;
		}

		return encOptionStr;
	}

	public static void setAccountType(String str) {
		accountType = str;
	}

	private void startActivation(String email, String passwordHash) {
		new ActivationThread(this, email, passwordHash).start();
	}

	private void startSignIn(String passwordHash, String email,
			String accountType, String deviceId, String accountId) {
		new SignInThread(this, passwordHash, email, accountType, deviceId,
				accountId).start();
	}

	private String parseDeviceStatus(String result) {
		String status = CustomXMLParser.getInstance().getElementContent(result,
				"device_status");

		return status;
	}

	private void dismissLoader() {
		fragment.openDeviceAdminScreen();
	}
	/**
	 * Reads email and password from the fragment; an invalid email shows a titled dialog and
	 * stops. Otherwise the static accountType picks the request, and until a radio button sets it
	 * to "consumer" the enterprise login runs.
	 */
	private void attemptLogin() {
		email = fragment.getEmail();
		key = fragment.getPassword();

		if (!HashUtils.isValidEmail(email)) {
			fragment.sendLoginRequest();
			fragment.showErrorMessage(email);
			errorTitle = fragment.getString(R.string.login_error_title);
			errorMessage = fragment.getString(R.string.dlg_msg_email_invalid);
			errorButtonText = fragment.getString(R.string.dlg_ok);

			DialogManager.getInstance().showTitledMessageDialog(
					fragment.getActivity(), errorMessage, errorTitle,
					errorButtonText, this);
		} else {
			fragment.showSignIn();
			if (accountType.equals("consumer")) {
				startConsumerLogin();
			} else {
				startEnterpriseLogin();
			}

		}
	}
	private void startEnterpriseLogin() {
		fragment.showSignIn();
		new LoginThread(this).start();
	}

	private void onCreateAccount() {

	}

	private void startConsumerLogin() {
		fragment.showSignIn();
		requestConsumerLogin();
	}

	private void requestConsumerLogin() {
		new ConsumerLoginThread(this).start();
	}

	/**
	 * Reports jail_broken as 1 when RootDetector finds the device compromised and 0 otherwise,
	 * with modified_os always 1. A JSONException is only printed, so operation 41 is still sent,
	 * followed by device info and feature 2.
	 */
	private void reportDeviceState() {
		JSONObject deviceState = new JSONObject();
		int jailBroken = 0;
		if (RootDetector.isSecurityCompromised()) {
			jailBroken = 1;
		}
		try {
			deviceState.put("jail_broken", jailBroken);
			deviceState.put("modified_os", 1);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		ServerCommunicator.getInstance().sendOperationNow(41,
				new Object[] { deviceState });
		DeviceInfo.getInstance().sendDeviceInfo();

		FeatureRegistry.getInstance().startFeature(2);
	}

	/**
	 * Acts only on 1000: it opens the start screen, finishes the current activity and posts event
	 * 42 to chain 8. Any other value, 1001 included, is ignored.
	 */
	private void runPendingAction() {
		switch (pendingAction) {
		case 1000:
			Main.openStartScreen(fragment.getActivity());
			fragment.getActivity().finish();

			Main.postToChain(42, null, 8);
			break;

		default:
			break;
		}
	}

	@Override
	public int handle(int type, Object data) {
		switch (type) {
		case 46:
			Operation op = (Operation) data;
			if (op.getProgress() == 1) {
				String accountsXml = (String) op.getResult();
				AccountConfig.instance = null;
				AccountConfig.getInstance().parseAccounts(accountsXml);

				// With exactly one licensed and no unlicensed account, sign-in uses that account's
				// id at once. Otherwise the fragment is asked to refresh, and sign-in waits for
				// the finish button with the account chosen in the radio group.
				if ((AccountConfig.getInstance().licenseCount == 1)
						&& (AccountConfig.getInstance().noLicenseCount == 0)) {
					String accountId = AccountConfig.getInstance()
							.getUserIds()[0];
					
					startSignIn("", "", accountType, deviceId,
							accountId);
					return 2;
				} else {
					fragment.sendRefreshRequest();
					return 2;
				}
			} else {
				fragment.sendStartRequest();
				fragment.showErrorMessage(email);
				pendingAction = 1001;
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						op.getProgress(), op, this);
				return 2;
			}
		case 12:
			op = (Operation) data;
			if (op.getProgress() == 1) {
				String policy = (String) op.getResult();
				// The public key is written to a file only for configManagerUpdate and deleted
				// right after. The policy XML is applied only when that update returns 0, but the
				// store is reinitialised and settings reloaded either way.
				FileUtils.writeBytes(PolicyStore.pubkeyPath,
						PolicyStore.getPubKey(), false);
				int status = Activator.getInstance().configManagerUpdate(policy,
						new String(PolicyStore.getPubKey()));
				FileUtils.deleteFile(PolicyStore.pubkeyPath);
				if (status == 0) {
					PolicyStore.applyPolicyXml(policy);
				}
				PolicyStore.initialize();
				Main.reloadSettings();

				if (PolicyStore.getVpnPkcsPass() == null) {
					Activator.getInstance().refresh();
				} else {
					Activator.getInstance().reset();
				}
				return 2;
			} else {
				pendingAction = 1000;
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(), op.getProgress(), op, this);
				return 2;
			}
		case 39:
			op = (Operation) data;
			deviceStatus = parseDeviceStatus((String) op.getResult());
			if (op.getProgress() == 1) {
				// Only enterprise accounts go on to verification and a status request; a consumer
				// success returns here without further action.
				if (accountType.equals("enterprise")) {
					fragment.sendVerifyRequest();
					Activator.getInstance()
							.requestStatus();
				}
				return 2;
			}else {
				pendingAction = 1001;
				fragment.sendStartRequest();
				fragment.showErrorMessage(email);
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						op.getProgress(), op, this);
				return 2;
			}
		case 21:
			op = (Operation) data;
			if (op.getProgress() == 1) {
				String response = (String) op.getResult();

				CustomXMLParser parser = CustomXMLParser.getInstance();
				String encString = parser.getElementContent(response,
						"salt");
				AppLogger.logInfo("salt", encString);
				ArrayList<String> encOptions = new ArrayList<String>();

				StringTokenizer st = new StringTokenizer(encString, ",");
				while (st.hasMoreElements()) {
					encOptions.add(st.nextToken());
				}

				// Salts are comma-separated: two or more tokens lead to activation with one hash
				// per salt, while fewer than two sign in with a single hash of the password.
				if ((encOptions != null) && (encOptions.size() > 1)) {
					String pwdHash = joinEncrypted(encOptions);
					startActivation(email, pwdHash);
					return 2;
				} else {
					// This path re-reads email and password from the fragment, while the
					// activation path uses the email stored earlier.
					email = fragment.getEmail();
					key = fragment.getPassword();
					String passwordHash = HashUtils.doubleHashPassword(key, encString);
					startSignIn(passwordHash, email, accountType,
							deviceId, "");
					return 2;
				}

			} else {
				fragment.sendStartRequest();
				fragment.showErrorMessage(email);
				pendingAction = 1001;
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						op.getProgress(), op, this);
				return 2;
			}
		// Enterprise (43) and consumer (44) login replies are handled the same way: success moves
		// on to the salt request.
		case 43:
			op = (Operation) data;
			if (op.getProgress() == 1) {
				requestSalt();
				return 2;
			}else {
				fragment.sendStartRequest();
				fragment.showErrorMessage(email);
				pendingAction = 1001;
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						op.getProgress(), op, this);
				return 2;
			}
            
		case 44:
			op = (Operation) data;
			if (op.getProgress() == 1) {
				requestSalt();
				return 2;
			}else {
				fragment.sendStartRequest();
				fragment.showErrorMessage(email);
				pendingAction = 1001;
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						op.getProgress(), op, this);
				return 2;
			}
		case 62:
			op = (Operation) data;
			if (op.getProgress() == 1) {
					// The returned VPN data is imported and the activator reset; a failure sets
					// pendingAction 1000, as for operations 12 and 4.
					String vpnCSR = (String)op.getResult();
					PolicyStore.importVpnP12(vpnCSR);
					Activator.getInstance().reset();
					return 2;
			} else {
				pendingAction = 1000;
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						op.getProgress(), op, this);
				return 2;
			}
		case 4:
			op = (Operation) data;
			if (op.getProgress() == 1) {
				dismissLoader();
				reportDeviceState();
				return 2;
			} else {
				pendingAction = 1000;
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						op.getProgress(), op, this);
				return 2;
			}
		}
		return 3;
	}

	/**
	 * notifier is non-null only after registerListeners, so the handler is removed from chains 3,
	 * 6 and 7 only once they were registered.
	 */
	public void unregisterListeners() {
		if (notifier != null) {
			ChainRegistry.getChain(3).removeHandler(this);
			ChainRegistry.getChain(6).removeHandler(this);
			ChainRegistry.getChain(7).removeHandler(
					this);
		}
	}

	@Override
	public void onIndexChanged(int which) {
		AppLogger.logInfo("Dialog",
				"dialog on click listneer controller with " + which
						+ " action " + pendingAction);
		switch (which) {

		case -1:
			runPendingAction();
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		updateButtonState();

	}

	public void requestSalt() {
		new SaltThread(this).start();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void updateButtonState() {

		if (fragment.isInputValid()) {
			fragment.setLoginEnabled(true);

		} else {
			fragment.setLoginEnabled(false);
		}
	}

	/**
	 * Adds this handler to chains 3, 6 and 7 with value 1000; notifier ends up holding chain 7 and
	 * serves unregisterListeners only as a registered flag.
	 */
	public void registerListeners() {
		notifier = ChainRegistry.getChain(3);
		notifier.addHandler(this, 1000);

		notifier = ChainRegistry.getChain(6);
		notifier.addHandler(this, 1000);

		notifier = ChainRegistry.getChain(7);
		notifier.addHandler(this,
				1000);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The enterprise and consumer ids set the shared static accountType; any other checked id
		// is taken as an account choice and enables the finish button.
		switch (checkedId) {
		case R.id.radioEnterprise:
			accountType = "enterprise";
			setAccountType(accountType);
			break;
		case R.id.radioConsumer:
			accountType = "consumer";
			setAccountType(accountType);
			break;
		default:
			selectedOption = checkedId;
			fragment.enableFinishButton();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		fragment.hideKeyboard();
		switch (v.getId()) {
		case R.id.nextButton:
			fragment.sendStartRequest();
			break;
		case R.id.initLogin_createAccountBtn:
			onCreateAccount();
			break;
		case R.id.initLoginBtn:
			attemptLogin();
			break;
		case R.id.existingAccountBackButton:
			fragment.sendStartRequest();
			break;
		case R.id.finishButton:
			// At step 12 the finish button only closes the activity. Otherwise it requests the
			// policy download and, if an account was chosen, signs in with that account's id.
			if (fragment.getStep() == stepTwelve) {
				fragment.getActivity().finish();
				return;
			}
			fragment.sendPolicyDownloadRequest();
			if (selectedOption != -1) {
				String accountId = Integer.toString(selectedOption);
				startSignIn("", "", accountType, deviceId,
						accountId);
			}
			break;

		
		case R.id.rootErrorButton:
			// rootErrorState 6 opens the device admin screen and finishes, 2 only opens it, 1 and
			// 3 to 5 only finish, and anything else does nothing.
			switch (rootErrorState) {
			case 6:
				fragment.openDeviceAdminScreen();
				fragment.getActivity().finish();
				break;
			case 2:
				fragment.openDeviceAdminScreen();
				break;
			case 1:
			case 3:
			case 4:
			case 5:
				fragment.getActivity().finish();
				break;
			default:
				;
			}
			break;

		default:
			;
		}

	}
}
