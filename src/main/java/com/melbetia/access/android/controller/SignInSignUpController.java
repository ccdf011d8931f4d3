/*
 * Drives the sign-in and sign-up screen. It reads the email and password fields as they change,
 * starts background threads that send numbered operations through ServerCommunicator, and receives
 * each result in handle() after registering on notification chains 3, 6 and 7. A 65 result sets
 * the flow type. In the existing flow a 43 result leads to a salt request (21) and then activation
 * (39); in the new and auto_enroll flows it leads to an account request (45) and the set-password
 * screen. Failures are passed to UiUtils.handleOperation with a RetryDialogListener, whose request
 * code decides what the dialog buttons do.
 */
package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.FeatureRegistry;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.activation.Activator;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.malware.MalwareManager;
import com.melbetia.access.android.mdm.DeviceInfo;
import com.melbetia.access.android.mdm.PasscodePolicyManager;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;
import com.melbetia.access.android.ui.FeatureFlags;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.FileUtils;
import com.melbetia.access.android.utils.HashUtils;
import com.melbetia.access.android.utils.PasswordPolicy;
import com.melbetia.access.android.utils.RootDetector;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TextWatcher and OnClickListener tie the controller to the screen's fields and buttons, and
 * EventHandler lets the notification chains deliver operation results to handle().
 */
public class SignInSignUpController implements TextWatcher, View.OnClickListener, EventHandler {
    private ScrUserFlowSignInSignUp activity;
    private String flowType;

    /**
     * Stays "-1" until a 65 result sets "0" for the existing flow or "1" for new and auto_enroll.
     * It is sent with operation 43 and passed as the account type of an activation.
     */
    private String accountMode = "-1";
     /**
      * Package-private so LoginRequestThread can read it. updateButtonState refreshes it from the
      * screen on every text change.
      */
     String email = null;
    private String enteredPassword = null;
    private String existingEmail = null;

    /**
     * These values serve both as opcodes sent by LoginRequestThread and AccountRequestThread and
     * as case labels in handle() and handleResponseCode().
     */
    static final int OPCODE_SHOW_PASSWORD_EMAIL = 43;
    static final int OPCODE_EXISTING_USER = 45;

    /**
     * Stored in RetryDialogListener to choose the positive-button action: REQUEST_ALTERNATIVE
     * leaves the app, and REQUEST_ERROR replays handleResponseCode for the attached operation.
     */
    private static final int REQUEST_ALTERNATIVE = 1000;
    private static final int REQUEST_ERROR = 1001;
    /**
     * Set just before each dialog is built, then passed into its RetryDialogListener.
     */
    private int pendingRequestCode;

    private HandlerChain notificationObserver;
    /**
     * While true, handle() ignores every event and returns -1; suspend() and resume() toggle it.
     */
    private boolean suspended;
    /**
     * AccountRequestThread reads this field on its own thread when it runs, so it must hold the
     * code before that thread starts.
     */
    String accessCode  =null;
    /**
     * Set by confirmExit so that the negative button of the exit dialog only clears the flag
     * instead of restarting an operation.
     */
    private boolean exitRequested = false;

    /**
     * Registration happens in the constructor, so results can arrive as soon as the object exists;
     * unregisterListeners undoes it.
     */
    public SignInSignUpController(ScrUserFlowSignInSignUp activity) {
        this.activity=activity;
        registerListeners();
    }

    /**
     * Runs when the positive button of a REQUEST_ERROR dialog is pressed. It uses the failed
     * operation's result code to send the screen back to the step that started it. For example, a
     * failed 21 in the existing flow returns to step 4 and sends the resend message, while a
     * failed 65 returns to email entry at step 1.
     */
    private void handleResponseCode(Operation operation) {
        int responseCode = operation.getResultCode();

        switch (responseCode) {
            case 4:
            case 12:
            case 21:
            case 39:
            case OPCODE_SHOW_PASSWORD_EMAIL:
            case 62: {
                // flowType is dereferenced here, so it must already be set, as a 65 result does. A
                // flow type other than these three changes nothing.
                if ((this.getFlowType()).equalsIgnoreCase("existing")) {
                    activity.setStep(4);
                    activity.sendResendMessage();
                } else if ((this.getFlowType()).equalsIgnoreCase("new")
                        || (this.getFlowType()).equalsIgnoreCase("auto_enroll")) {
                    activity.sendBackMessage();
                }
                break;
            }
            case OPCODE_EXISTING_USER: {
                activity.sendBackMessage();
                break;
            }

            case 65: {
                activity.sendEmailEntered();
                activity.setStep(1);
                break;
            }

        }
    }

    /**
     * The first argument fills the access-code slot of the 39 payload. Case 21 passes the
     * double-hashed password there, and the certificate hash goes last.
     */
    private void startActivation(String password,
                                 String email, String operatingSystem,
                                 String type, String certHash) {
        EnterpriseActivationThread enterpriseActivationThread = new EnterpriseActivationThread(this, password, email, operatingSystem, type,
                certHash);
        enterpriseActivationThread.start();
    }

    /**
     * jail_broken is 1 when RootDetector reports a compromised device and 0 otherwise. The object
     * is sent as operation 41, followed by device info, the geolocation feature (2) if the policy
     * enables it, and the passcode report. It is called only after a successful 4.
     */
    private void reportDeviceState() {
        JSONObject deviceState = new JSONObject();
        int jailBreak;
        if (RootDetector.isSecurityCompromised()) {
            jailBreak = 1;
        } else {
            jailBreak = 0;
        }
        int isModifiedOS = 1;
        try {
            deviceState.put("jail_broken", jailBreak);
            deviceState.put("modified_os", isModifiedOS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Object[] dataToSend = new Object[]{deviceState};
        ServerCommunicator.getInstance().sendOperationNow(
                41, dataToSend);
        DeviceInfo.getInstance().sendDeviceInfo();
        if (PolicyStore.isGeoLocationEnabled()) {
            FeatureRegistry.getInstance().startFeature(2);
        }
        checkPasscodePresent();
    }

    /**
     * Sends whether PasscodePolicyManager has an active admin as report 9.
     */
    private void checkPasscodePresent() {
        boolean hasPasscode = PasscodePolicyManager.getInstance()
                .hasActiveAdmin();
        AppLogger.logError("passcode_present", "passocdeuserflow==" + hasPasscode);
        DeviceReporter.getInstance().sendReport(9,
                hasPasscode);
    }

    /**
     * Each start method creates a new thread so the network call runs off the calling thread. The
     * reply comes back through handle().
     */
    private void startAccountRequest() {
        AccountRequestThread accountRequestThread = new AccountRequestThread(this);
        accountRequestThread.start();
    }

    private void startLoginRequest() {
        LoginRequestThread loginRequestThread = new LoginRequestThread(this);
        loginRequestThread.start();
    }

    private void startEnterpriseRequest() {
        SendDeviceDataThread enterpriseRequestThread = new SendDeviceDataThread(this);
      enterpriseRequestThread.start();
    }

    private void startResendRequest() {
        SendStatusRequestThread resendRequestThread = new SendStatusRequestThread(this);
        resendRequestThread.start();
    }

    /**
     * Services are shut down before the activity finishes.
     */
    private void leaveApp() {
        Main.shutdownServices(activity);
        activity.finish();
    }

    @Override
    public int handle(int opcode, Object event) {
        Operation operation;
        String responseBody;
        if (suspended) {
            return -1;
        }
        switch (opcode) {
            // On success, device admin is opened first and the device state is reported
            // afterwards.
            case 4: {
                operation = (Operation) event;
                int errorCode = operation.getProgress();
                if (errorCode == 1) {

                    activity.openDeviceAdmin();
                    reportDeviceState();
                }else {
                    RetryDialogListener listener = new RetryDialogListener(REQUEST_ALTERNATIVE, operation);
                    UiUtils.handleOperation(operation, activity, listener);
                }
                break;
            }
            case 12: {
                operation = (Operation) event;
                // The public key is written to a file only around configManagerUpdate and deleted
                // right after it returns. A return code of 0 means the XML was verified.
                if (operation.getProgress() == 1) {
                    responseBody = (String) operation.getResult();
                    // write public key
                    FileUtils
                            .writeBytes(PolicyStore.pubkeyPath, PolicyStore.getPubKey(), false);
                    int code = Activator.getInstance().configManagerUpdate(responseBody,
                            new String(PolicyStore.getPubKey()));
                    // remove public key file
                    FileUtils.deleteFile(PolicyStore.pubkeyPath);
                    if (code == 0) {
                        // Xml has been verified, now it is applied to Policy
                        PolicyStore.applyPolicyXml(responseBody);
                        // A malware scan runs when the feature flags are not configured, or when
                        // they are configured and flag 2 is set. For example, configured with flag
                        // 2 clear means no scan.
                        if (!FeatureFlags.getInstance().isConfigured()) {
                            MalwareManager.getInstance().scanDevice(
                                    true);
                        } else if(FeatureFlags.getInstance().isConfigured() && FeatureFlags.getInstance().isFlagSet(2)) {
                            MalwareManager.getInstance().scanDevice(
                                    true);
                        }
                    } else if (Main.signatureCheckEnabled) {
                        // With signatureCheckEnabled set, a nonzero code stops here: progress becomes
                        // 9, an error dialog is shown, and the break skips the reload below.
                        // Without it, the reload still runs but the XML is not applied.
                        operation.setProgress(9);
                        operation.setMessage(activity.getString(R.string.dlg_msg_signature_invalid));
                        pendingRequestCode = REQUEST_ALTERNATIVE;
                        DialogManager.getInstance().showErrorDialog(activity,
                                operation.getProgress(), operation,
                                new RetryDialogListener(pendingRequestCode, operation));
                        break;
                    }

                    PolicyStore.initialize();
                    Main.reloadSettings();

                    // A null VPN PKCS password selects refresh; any other value selects reset.
                    if (PolicyStore.getVpnPkcsPass() == null) {
                        Activator.getInstance().refresh();
                    } else {
                        Activator.getInstance().reset();
                    }
                } else {
                    UiUtils.handleOperation(operation, activity,
                            new RetryDialogListener(REQUEST_ALTERNATIVE, operation));
                }


                break;
            }
            case 21: {
                operation = (Operation) event;
                if (operation.getProgress() == 1) {
                    // The salt element is split on commas. For example, "a,b" gives two salts and
                    // shows the multiple-account dialog, while a value with no comma gives at most
                    // one token and proceeds to activation.
                    responseBody = (String) operation.getResult();
                    String salt = CustomXMLParser.getInstance().getElementContent(responseBody, "salt");
                    AppLogger.logDebug("salt", salt);
                    ArrayList<String> salts = new ArrayList<>();
                    StringTokenizer tokenizer = new StringTokenizer(salt, ",");
                    while (tokenizer.hasMoreElements()) {
                        salts.add(tokenizer.nextToken());
                    }
                    // more than one salt means the e-mail belongs to several accounts
                    if (salts != null && salts.size() > 1) {
                        pendingRequestCode = REQUEST_ERROR;
                        activity.sendEmailEntered();
                        String message = activity.getString(R.string.err_multiple_acc);
                        String title = activity.getString(R.string.pwd_error_title);
                        String btnText = activity.getString(R.string.dlg_ok);
                        DialogManager.getInstance().showTitledMessageDialog(activity, message, title, btnText,
                                new RetryDialogListener(pendingRequestCode));
                    } else {
                        // The whole salt string is used for hashing, and the hashed password takes
                        // the access-code slot of the 39 payload with an empty certificate hash.
                        startActivation(HashUtils.doubleHashPassword(activity.getPassword(), salt), email,
                                "enterprise", getAccountMode(), "");
                    }
                } else {
                    UiUtils.handleOperation(operation, activity, new RetryDialogListener(REQUEST_ERROR, operation));
                }
                break;
            }
            case 39: {
                operation = (Operation) event;
                // The result is read before the progress check but used only on success. There it
                // is stored as the login code and parsed from XML, then the screen completes and
                // Activator requests status.
                String policy = (String) operation.getResult();
                if (operation.getProgress() == 1) {
                    if (policy != null) {
                        PolicyStore.setLoginCode(policy);
                        if (policy != null) {
                            PolicyStore.storeLoginCodeFromXml(policy);

                            activity.sendCompleteMessage();

                            Activator.getInstance().requestStatus();
                        }
                    }
                }else {
                    UiUtils.handleOperation(operation, activity, new RetryDialogListener(REQUEST_ALTERNATIVE, operation));
                }

            }
            // Although this break sits outside the braces, it still ends case 39.
            break;
            case OPCODE_EXISTING_USER: {
                operation = (Operation) event;
                if (operation.getProgress() == 1) {
                    responseBody = (String) operation.getResult();
                    // The result is kept as the temporary password policy and also loaded into the
                    // policy config PasswordPolicy, which is a different class from the imported
                    // utils PasswordPolicy, before the set-password screen opens.
                    PolicyStore.setTempPwdPolicy(responseBody);

                    // load temp password policy
                    com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().loadPolicy(responseBody);

                    activity.openSetPassword();
                } else {
                    UiUtils.handleOperation(operation, activity, new RetryDialogListener(REQUEST_ERROR, operation));
                }
                break;
            }
            case OPCODE_SHOW_PASSWORD_EMAIL: {
                operation = (Operation) event;
                if (operation.getProgress() == 1) {
                    // In the existing flow a non-empty password is analyzed first and then a salt
                    // (21) is requested. In the new and auto_enroll flows the password field
                    // becomes accessCode before the 45 request starts, because that thread reads
                    // the field.
                    if (((this.getFlowType())
                            .equalsIgnoreCase("existing"))) {
                        enteredPassword = activity.getPassword();
                        if (enteredPassword != null && !enteredPassword.isEmpty()) {
                            UiUtils.setCallback(PasswordPolicy.getInstance().analyzePassword(enteredPassword));
                        }
                        requestSalt();
                    } else if ((this.getFlowType())
                            .equalsIgnoreCase("new")
                            || (this.getFlowType())
                            .equalsIgnoreCase("auto_enroll")
                            ) {
                        accessCode = activity.getPassword();

                        startAccountRequest();
                    }
                } else {
                    UiUtils.handleOperation(operation, activity, new RetryDialogListener(REQUEST_ERROR, operation));
                }

                break;
            }
            case 62: {
                operation = (Operation) event;
                if (operation.getProgress() == 1) {
                    responseBody = (String) operation.getResult();
                    // The VPN P12 from the result is imported before Activator is reset.
                    PolicyStore.importVpnP12(responseBody);

                    Activator.getInstance().reset();
                } else {
                    UiUtils.handleOperation(operation, activity, new RetryDialogListener(REQUEST_ALTERNATIVE, operation));
                }
                break;
            }
            case 65: {
                operation = (Operation) event;
                if (operation.getProgress() == 1) {
                    responseBody = (String) operation.getResult();
                    // The activation_flow element sets the flow type. "existing" sets account mode
                    // 0 and goes to step 4; "new" and "auto_enroll" set mode 1 and go back. Other
                    // values leave the mode unchanged.
                    setFlowType(CustomXMLParser.getInstance().getElementContent(responseBody, "activation_flow"));
                    if ((this.getFlowType()).equalsIgnoreCase("existing")) {
                        setAccountMode("0");
                        activity.setStep(4);
                        activity.sendResendMessage();
                    } else if ((this.getFlowType()).equalsIgnoreCase("new")
                            || (this.getFlowType()).equalsIgnoreCase("auto_enroll")) {
                        setAccountMode("1");
                        activity.sendBackMessage();
                    }
                } else {
                    UiUtils.handleOperation(operation, activity, new RetryDialogListener(REQUEST_ERROR, operation));
                }
                break;
            }
            case 66: {
                operation = (Operation) event;
                // The screen goes back whatever the outcome. The success dialog's listener carries
                // no operation, so its positive button does nothing more.
                activity.sendBackMessage();
                pendingRequestCode = REQUEST_ERROR;
                if (operation.getProgress() == 1) {
                    String title = activity
                            .getString(R.string.dlg_title_info);
                    String btnText = activity.getString(R.string.dlg_ok);
                    String msg = activity
                            .getString(R.string.resend_temp_pwd_success);
                    DialogManager.getInstance().showTitledMessageDialog(activity, msg, title, btnText,
                            new RetryDialogListener(pendingRequestCode));
                } else {
                    UiUtils.handleOperation(operation, activity, new RetryDialogListener(REQUEST_ERROR, operation));
                }
                break;
            }
            default: {
                return 3;
            }
        }

        return 2;
    }

    /**
     * Adds this controller to chains 3, 6 and 7 with the value 1000. The notificationObserver
     * field is reused and ends up holding chain 7.
     */
    public void registerListeners() {
        notificationObserver = ChainRegistry
                .getChain(3);
        notificationObserver.addHandler(this, 1000);

        notificationObserver = ChainRegistry
                .getChain(6);
        notificationObserver.addHandler(this, 1000);

        notificationObserver = ChainRegistry
                .getChain(7);
        notificationObserver.addHandler(this, 1000);
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setAccountMode(String mode) {
        accountMode = mode;
    }

    public String getAccountMode() {
        return accountMode;
    }

    /**
     * The completion message is shown before the thread starts. certHash fills the first,
     * access-code slot of the payload and an empty string the last.
     */
    public void startEnterpriseActivation(String certHash) {
        activity.sendCompleteMessage();
        startActivation(certHash, email, "enterprise", getAccountMode(), "");
    }

    /**
     * The 21 reply is handled in case 21 of handle().
     */
    public void requestSalt() {
        SignInSignUpSaltRequestThread saltRequestThread = new SignInSignUpSaltRequestThread(this);
        saltRequestThread.start();
    }

    /**
     * Mirrors registerListeners, removing this controller from the same three chains.
     */
    public void unregisterListeners() {
        notificationObserver = ChainRegistry
                .getChain(3);
         notificationObserver.removeHandler(this);

        notificationObserver = ChainRegistry
                .getChain(6);
         notificationObserver.removeHandler(this);

        notificationObserver = ChainRegistry
                .getChain(7);
        notificationObserver.removeHandler(this);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        updateButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    /**
     * Refreshes email and accessCode on every call. Steps 2 and 4 enable the button only for a
     * non-empty password, and step 1 only for a non-empty email; other steps leave the button as
     * it is.
     */
    public void updateButtonState() {
        email = activity.getEmail();
        accessCode = activity.getPassword();
        if (activity.getStep() == 4 || activity.getStep() == 2) {
            if (accessCode.equals("")) {
                activity.setButtonEnabled(false);
            } else {
                activity.setButtonEnabled(true);
            }
        } else if (activity.getStep() == 1) {

            if (email.equals("")) {
                activity.setButtonEnabled(false);
            } else {
                activity.setButtonEnabled(true);
            }
        }
    }

    /**
     * REQUEST_ALTERNATIVE makes the exit button leave the app. exitRequested makes cancel just
     * clear the flag.
     */
    public void confirmExit() {
        pendingRequestCode = REQUEST_ALTERNATIVE;
        exitRequested = true;

        String title = activity.getString(R.string.dlg_exit_title);
        String message = activity.getString(R.string.dlg_autolock_exit_msg);
        String btnText = activity.getString(R.string.dlg_exit_btn);
        String cancelText = activity.getString(R.string.dlg_cancel);
        DialogManager.getInstance().showTwoButtonMessageDialog(activity, message, title, btnText, cancelText,
                new RetryDialogListener(pendingRequestCode));
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

    }

    /**
     * Copies the result code and progress at construction. The one-argument constructor leaves
     * operation null and hasOperation false.
     */
    class RetryDialogListener implements OnIndexChangedListener {
        private int code;
        private int resultCode;
        private int progress;
        private Operation operation;
        private boolean hasOperation;

        public RetryDialogListener(int code) {
            this.code = code;
        }

        public RetryDialogListener(int code, Operation operation) {
            this.operation = operation;
            this.resultCode = operation.getResultCode();
            this.progress = operation.getProgress();
            this.code = code;
            this.hasOperation = true;
        }

        /**
         * Restarts the given operation through UiUtils.startOperation.
         */
        private void showDialog(Operation operation) {
            UiUtils.startOperation(operation);
        }

        private void handleDialogPositive(Operation operation) {
            switch (code) {
                case REQUEST_ALTERNATIVE:
                    leaveApp();
                    break;
                case REQUEST_ERROR: {
                    // Guards against the one-argument constructor, which attaches no operation.
                    if(hasOperation) {
                        handleResponseCode(operation);
                    }
                    break;
                }
            }
        }

        @Override
        public void onIndexChanged(int index) {
            switch (index) {
                case DialogInterface.BUTTON_POSITIVE: {
                    handleDialogPositive(operation);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    // Only the exit dialog meets this test. The flag is cleared so that a later
                    // REQUEST_ALTERNATIVE dialog's negative button retries its operation.
                    if (code == REQUEST_ALTERNATIVE && exitRequested) {
                        exitRequested = false;
                        break;
                    }

                    showDialog(operation);
                    break;
                }
                default:
                    break;
            }

        }
    }

    public void suspend() {
        this.suspended = true;
    }
    public void resume() {
        this.suspended = false;
    }
    @Override
    public void onClick(View v) {
        activity.hideKeyboard(v);
        switch (v.getId()) {
            case R.id.create_ac_enterprise_clickButton:
                if (HashUtils.isValidEmail(email)) {
                    activity.setPrefilledEmail(email);
                    activity.sendErrorMessage(1);
                    startEnterpriseRequest();
                } else {
                    // An invalid email shows a REQUEST_ERROR dialog without an operation, so its
                    // positive button only closes it.
                    pendingRequestCode = REQUEST_ERROR;
                    String btnText = activity.getString(R.string.dlg_ok);
                    String title = activity.getString(R.string.email_error_title);
                    String message = activity.getString(R.string.dlg_msg_email_invalid);
                    DialogManager.getInstance().showTitledMessageDialog(activity, message, title, btnText, new RetryDialogListener(pendingRequestCode));
                }
                break;

            case R.id.loginButton:
                activity.sendErrorMessage(4);
                    enteredPassword = activity.getPassword();
                    startLoginRequest();
                break;
            case R.id.resendTempButton:
                activity.sendErrorMessage(5);
                startResendRequest();

                break;
            case R.id.forgotPwdButton:
                activity.openResetPasswordWarning();
                break;
        }
    }

}
