/*
 * Controls the set-password screen: text edits enable the Set button, and a click validates both
 * fields locally. A valid password starts background requests whose results return through handle.
 * The chain is setup (44), then a salt request (21), then submission (39) of the new password
 * double-hashed with that salt; device_status in the reply decides whether to retry or to cancel
 * and request activation status. handle also covers 4 (device admin step and device report), 12
 * (signed policy update) and 62 (VPN certificate import). Failed operations go to
 * UiUtils.handleOperation with a PasswordDialogListener.
 */
package com.melbetia.access.android.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.melbetia.access.android.FeatureRegistry;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.activation.Activator;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.mdm.PasscodePolicyManager;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrSetPassword;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.FileUtils;
import com.melbetia.access.android.utils.HashUtils;
import com.melbetia.access.android.utils.PasswordPolicy;
import com.melbetia.access.android.utils.RootDetector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller class that controls the communication between the server and
 * the Set Password UI Screen
 */
public class SetPasswordController implements TextWatcher,
        View.OnClickListener, EventHandler {

    private ScrSetPassword screen = null;
    private HandlerChain notifier;
    private String newPassword = null;
    private String confirmPassword = null;
    /**
     * Package-private so that PasswordSetupThread can read them when it runs. requestPasswordSetup
     * and setUsername set them before the setup request.
     */
    String password = null;
    String username;
    private String errorTitle = "Invalid Password";
    private String errorMessage = "";
    private String okLabel = "OK";
    /**
     * Sent as the last field of the submit request, next to the salted hash.
     */
    private String saltFlag = "1";

    /**
     * Matched against errorState when the root-error button is pressed: stateConfirm moves on to
     * device admin, and the other four close the screen.
     */
    private final int stateSetup = 1, stateConfirm = 2, stateLocked = 3,
            stateWarn = 4, stateDenied = 5;

    private int retryCount = 0;
    private int failureCount = 0;
    private int errorDialogCode;
    private int attempts = 0; 
    private int mdmChecks = 0;
    private int pendingRequests = 0;

	private int errorState;

    

    /**
     * Joins chains 3 and 7 before the password requirements are refreshed.
     */
    public SetPasswordController(ScrSetPassword setPasswordScreen) {
        this.screen = setPasswordScreen;
        registerNotifications();

        PasswordPolicy.refreshRequirements(true);
    }

    /**
     * Request to submit password
     */
    private void submitCredentials(String password, String passwordConfirm, String tag,
            String salt) {
        (new PasswordSubmitThread(this, password, passwordConfirm, tag, salt))
                .start();
    }

    /**
     * Parse status from response
     */
    private String parseDeviceStatus(String xmlData) {
    	String deviceStatus = CustomXMLParser.getInstance().getElementContent(xmlData, "device_status");
        return deviceStatus;
    }

    private void returnToLogin() {
        screen.goToDeviceAdmin();
    }

    /**
     * Builds {"jail_broken": 1 or 0, "modified_os": 1} and sends it as operation 41 on the calling
     * thread. It then starts feature 2 when geolocation is on and reports passcode presence.
     */
    private void reportDeviceState() {
        JSONObject data = new JSONObject();
        boolean d = RootDetector.isSecurityCompromised();
        int rooted = (d) ? 1 : 0;

        try {
            data.put("jail_broken", rooted);
            data.put("modified_os", 1);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Object[] params = new Object[] {(Object) data};
        ServerCommunicator.getInstance().sendOperationNow(41, params);
        
        if (PolicyStore.isGeoLocationEnabled()) {
            FeatureRegistry.getInstance().startFeature(2);
        }
        checkPasscodePresent();
    }

    private void checkPasscodePresent() {
        PasscodePolicyManager pm = PasscodePolicyManager.getInstance();
        boolean p = pm.hasActiveAdmin();
        AppLogger.logError("passcode_present", "passocdsetpwd==" + p);
        // Report type 9 carries whether the passcode manager holds an active device admin.
        DeviceReporter.getInstance().sendReport(9, Boolean.valueOf(p));
    }

    private void requestPasswordSetup() {
        password = screen.getEmail();
        (new PasswordSetupThread(this)).start();
    }

    /**
     * Each listed command returns 2 and anything else returns 3. Progress 1 marks a completed
     * request; other progress values go to UiUtils.handleOperation with a listener whose code
     * picks the OK action.
     */
    @Override
    public int handle(int command, Object object) {

        int result = 3;

        Operation response;

        switch (command) {
        // On completion the screen moves to the device admin step before the device state report
        // is sent.
        case 4:
            response = (Operation) object;
            // progress 1: request completed
            if (response.getProgress() == 1) {
                returnToLogin();
                reportDeviceState();
                result = 2;
            } else {
                UiUtils.handleOperation(response, screen,
                        new PasswordDialogListener(1000, response));
                result = 2;
            }
            break;

        // A successful setup leads to the salt request. A failure uses code 1001, so OK puts the
        // screen back into set mode.
        case 44:
            response = (Operation) object;
            if (response.getProgress() == 1) {
                requestSalt();
                result = 2;
            } else {
                UiUtils.handleOperation(response, screen,
                        new PasswordDialogListener(1001, response));
                result = 2;
            }
            break;

        case 21:
            response = (Operation) object;
            if (response.getProgress() == 1) {
                String xmlData = (String) response.getResult();
                String salt = CustomXMLParser.getInstance().getElementContent(xmlData,
                        "salt");
                AppLogger.logInfo("salt", salt);
                // newPassword holds the text read when Set was pressed; it is hashed twice with
                // the server salt.
                submitCredentials(
                        HashUtils.doubleHashPassword(newPassword, salt),
                        password, username, saltFlag);
                result = 2;
            } else {
                UiUtils.handleOperation(response, screen,
                        new PasswordDialogListener(1001, response));
                result = 2;
            }
            break;

        // The body is stored as the login code even when null; only a non-null body is parsed for
        // device_status.
        case 39:
        	response = (Operation) object;
        	String xmlPass = (String) response.getResult();
	        if (response.getProgress() == 1) {
	        	PolicyStore.setLoginCode(xmlPass);
	        	if (xmlPass != null) {
	        		String status = parseDeviceStatus(xmlPass);
	        		PolicyStore.storeLoginCodeFromXml(xmlPass);
	        		AppLogger.logInfo("devicestatus", "device_status_setpwd" +status);
	        		// "disabled" asks the screen to retry, "deleted" does nothing more, and any
	        		// other status cancels and asks Activator for the activation status.
	        		if (status.equals("disabled")) {
	        			screen.sendRetryRequest();
	        		} else if (status.equals("deleted")) {
	            	} else { 
	            		screen.sendCancelRequest();
	            		Activator.getInstance().requestStatus();
	            	}
	        	}
	        	result = 2;
	        } else {
	        	UiUtils.handleOperation(response, screen,
	        			new PasswordDialogListener(1000, response));
	        	result = 2;
	     	} 
	        break;
	        
        case 12:
            response =(Operation) object;
            if (response.getProgress() == 1) {
                String policyXml = (String) response.getResult();
                // save public key to file
                FileUtils.writeBytes(PolicyStore.pubkeyPath,
                        PolicyStore.getPubKey(), false);

                // The public key exists as a file only for this check and is deleted right after
                // it, whatever the outcome. A return of 0 counts as verified.
                int verifySignature = Activator.getInstance().configManagerUpdate(
                        policyXml, new String(PolicyStore.getPubKey()));
                FileUtils.deleteFile(PolicyStore.pubkeyPath);

                // a policy whose signature does not verify is not applied
                if (verifySignature == 0) {
                	PolicyStore.applyPolicyXml(policyXml);
                } else {
                	// With signatureCheckEnabled set, an unverified policy shows an error with
                	// progress 9 whose OK finishes the screen, and the break skips the reload.
                	// Without the flag, the reload below still runs.
                	boolean debug = Main.signatureCheckEnabled;
                    if (debug) {
                    	response.setProgress(9);
	                    response.setMessage(screen
	                            .getString(R.string.dlg_msg_signature_invalid));
	
	                    errorDialogCode = 1000;
	                    DialogManager.getInstance().showErrorDialog(
	                            screen, response.getProgress(), response,
	                            new PasswordDialogListener(errorDialogCode,
	                            response));
	                    result = 2;
	        			break;
                   }
                }
                
                // Reloads stored policy and settings. It then refreshes activation when no VPN
                // PKCS password is stored, or resets it when one is.
                PolicyStore.initialize();
                Main.reloadSettings();
                if(PolicyStore.getVpnPkcsPass() == null)
                	Activator.getInstance().refresh();
                else{
                	Activator.getInstance().reset();
                }
                result = 2;
               
            } else {
                UiUtils.handleOperation(response, screen,
                        new PasswordDialogListener(1000, response));
                result = 2;
            }
            break;

        // A completed command 62 imports the returned VPN P12 data and resets activation.
        case 62:
        	response = (Operation) object;
            if (response.getProgress() == 1) {
        		String vpnResponse = (String) response.getResult();
        		PolicyStore.importVpnP12(vpnResponse);
        		Activator.getInstance().reset();
        		result = 2;
	        } else {
	                UiUtils.handleOperation(response, screen,
	                        new PasswordDialogListener(1000, response));
	                result = 2;
	        }
	       
        	break;
        	
        default:
            result = 3;
            break;
        }
        return result;
    }

    /**
     * Method called to verify both passwords match and meet requirements
     */
    public void validateAndSetPassword() {

        // Reads both fields into the shared fields that the later salt step uses, then lets
        // PasswordPolicy check them against the screen.
        newPassword = screen.getPasswordText();
        confirmPassword = screen.getConfirmText();

        boolean passwordValid = PasswordPolicy.getInstance().validateNewPassword(newPassword,
                confirmPassword, screen);

        if (passwordValid) {
            screen.showPasswordSet();

            requestPasswordSetup();

        } else {
            // A local rejection shows PasswordPolicy's message with code 1001, so OK returns the
            // screen to set mode.
            screen.sendConfirmRequest();
            errorDialogCode = 1001;
            errorMessage = PasswordPolicy.getMessage();
            screen.getString(R.string.dlg_ok);
            errorTitle = screen.getString(R.string.set_pwd_local_error_title);

            DialogManager.getInstance().showMessageDialog(screen, errorMessage,
                    errorTitle,
                    new PasswordDialogListener(errorDialogCode));
        }
    }

    public void setUsername(String userName) {
        this.username = userName;
    }

    @Override
    public void afterTextChanged(Editable editableValue) {
       updateSaveButtonState();
    }

    public void requestSalt() {
        (new SaltRequestThread(this)).start();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int intValue1,
            int intValue2, int intValue3) {
    }

    public void unregisterListeners() {
        ChainRegistry.getChain(3).removeHandler(this);
        ChainRegistry.getChain(7).removeHandler(this);
    }

    /**
     * The Set button is enabled exactly when the screen reports every field filled;
     * afterTextChanged calls this on each edit.
     */
    public void updateSaveButtonState() {
        boolean filled = screen.areFieldsFilled();
        if (filled) {
            screen.setSetEnabled(true);
        } else {
            screen.setSetEnabled(false);
        }
    }

    public void registerNotifications() {
        notifier = ChainRegistry.getChain(3);
        notifier.addHandler(this, 1000);

        notifier = ChainRegistry.getChain(7);
        notifier.addHandler(this, 1000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        screen.hideKeyboard();

        switch (id) {
        case R.id.setPasswordButton:
            validateAndSetPassword();
            // Validation runs first. The password is then re-read and, if non-empty, its analysis
            // is handed to UiUtils.setCallback.
            newPassword = screen.getPasswordText();
            if (newPassword != null && !newPassword.isEmpty()) {
                UiUtils.setCallback(PasswordPolicy.getInstance().analyzePassword(
                        newPassword));
            }
            
            break;
        case R.id.rootErrorButton:
            switch (errorState) {

            case stateConfirm:
                screen.goToDeviceAdmin();
                break;

            case stateSetup:
            case stateLocked: 
            case stateWarn:
            case stateDenied:
                screen.finish();
                break;
            }

            
            break;
            case R.id.passwordhelpButton:
            screen.openPasswordHelp();
            break;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int intValue1,
            int intValue2, int intValue3) {
    }

    /**
     * dialog listener
     */
    class PasswordDialogListener implements OnIndexChangedListener {

        /**
         * The two-argument constructor captures the result code and progress; the one-argument
         * form leaves response null.
         */
        private int dialogType;
        private Operation response;
        private int responseCode;
        private int responseStatus;
        private boolean hasResponse;

        public PasswordDialogListener(int responseCode) {
            this.dialogType = responseCode;
        }

        public PasswordDialogListener(int responseCode, Operation response) {
            this.response = response;
            this.responseCode = response.getResultCode();
            this.responseStatus = response.getProgress();
            this.dialogType = responseCode;
        	hasResponse = true;
        }

        /**
         * Code 1000 finishes the screen and 1001 returns it to set mode. The negative button
         * instead passes the stored response to UiUtils.startOperation.
         */
        private void handleDialogAction(Operation response) {
            switch (dialogType) {
            case 1000:
                screen.finish();
                break;
            case 1001:
            	screen.sendSetRequest();
            	break;
            }
        }

        private void showErrorDialog(Operation response) {
            UiUtils.startOperation(response);
        }

        @Override
        public void onIndexChanged(int newIndex) {

            switch (newIndex) {
            // negative button
            case -2:
                showErrorDialog(response);
                break;
            // positive or single button
            case -1:
                handleDialogAction(response);
                break;
            }
        }
    }
    
}
