/*
 * Drives the activation screen from server events through to an activated device. The constructor
 * joins notification chains 3 and 7, and chain 2 is joined only while waiting for a CSR. handle()
 * sends each event number to a step that reads the Operation's progress and result. A progress of
 * 1 means success and moves the flow on, through an Activator call, a PolicyStore update or a new
 * screen. Any other progress goes to UiUtils.handleOperation or an error dialog built with a
 * DialogEventHandler. The steps and dialogs share the activation code, pendingAction and
 * statusCode. Once the device is activated, the screen goes to device admin, login or sign-in, and
 * device state is reported to the server.
 */
package com.melbetia.access.android.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RadioGroup;

import com.melbetia.access.android.GcmRegistrationManager;
import com.melbetia.access.android.Main;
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
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.FeatureFlags;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.FileUtils;
import com.melbetia.access.android.utils.RootDetector;
import com.melbetia.access.android.utils.ServerStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the listener callbacks, only afterTextChanged and handle change anything; the click,
 * checked-change, before-text and on-text callbacks have no effect. unregisterEventListeners
 * removes this object from every chain it may have joined.
 */
public class ActivationController implements TextWatcher,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, EventHandler {
    /**
     * Listener handed to the dialogs. It keeps the action code the dialog was opened for, and
     * optionally the Operation that failed, so the button the user presses can be turned into the
     * right follow-up.
     */
    class DialogEventHandler implements
            OnIndexChangedListener {
        private int actionCode;
        private Operation event;
        private int eventId;
        private int eventStatus;

        /**
         * Used by dialogs that have no failed Operation: event stays null, and eventId and
         * eventStatus stay 0.
         */
        public DialogEventHandler(int action) {
            this.actionCode = action;
        }

        /**
         * The result code and progress are copied as ints when the handler is built, so later
         * setProgress calls on evt do not change eventId or eventStatus.
         */
        public DialogEventHandler(int action, Operation evt) {
            this.event = evt;
            this.eventId = evt.getResultCode();
            this.eventStatus = evt.getProgress();
            this.actionCode = action;
        }

        /**
         * Positive-button action. 1000 leaves the screen for the launcher, 5 (account-locked
         * dialog) opens password reset, and 6 (enable-admin dialog) asks for device admin. Any
         * other code does nothing.
         */
        private void runDialogAction() {
            switch (this.actionCode) {
                case 1000:
                    ActivationController.this.exitToLauncher();
                    return;
                case 5:
                    ActivationController.this.activityScreen.openPasswordReset();
                    return;
                case 6:
                    ActivationController.this.activityScreen.requestDeviceAdmin();
                    return;
                default:
                    return;
            }
        }

        private void showEventError(Operation evt) {
            UiUtils.startOperation(evt);
        }

        /**
         * The values -1 and -2 match Android's positive and negative dialog button constants.
         * Negative on the enable-admin dialog (action 6) exits. Negative on any other dialog
         * passes the stored Operation to UiUtils.startOperation.
         */
        @Override
        public void onIndexChanged(int which) {
            AppLogger.logInfo("Dialog", "dialog on click listneer controller with " + which + " action "
                    + this.actionCode);
            switch (which) {
                case -2:
                    if (this.actionCode == 6) {
                        ActivationController.this.exitToLauncher();
                        return;
                    } else {
                        showEventError(this.event);
                        return;
                    }
                case -1:
                    runDialogAction();
                    return;
                default:
                    return;
            }
        }
    }

    public static String emptyText = "";
    /**
     * Filled from the activation_code element in the event-0 response. Event 26 reuses it when the
     * CSR is finished later, so it must stay set between the two events.
     */
    public String activationCode;
    private ScrActivation activityScreen;
    /**
     * Action code of the dialog this controller opened most recently. It is set just before each
     * dialog is built and passed to that dialog's DialogEventHandler.
     */
    public int pendingAction;
    /**
     * Holds only the chain joined most recently, either in subscribeEvents or while case 0 waits
     * for the CSR.
     */
    private HandlerChain pendingNotification;
    /**
     * Set to stateSkip (3) when the stored device status is disabled and to stateDeleted (5) when
     * it is deleted.
     */
    private int statusCode;
    private final int stateSkip = 3;

    private final int stateRetry = 4;
    private final int stateDeleted = 5;

    /**
     * Set by markActivationSkipped, which resumeActivation calls when the device is not yet
     * activated.
     */
    public boolean activationSkipped = false;

    /**
     * Subscribes right away, so events on chains 3 and 7 can reach handle() as soon as the
     * controller exists.
     */
    public ActivationController(ScrActivation activity) {
        this.activityScreen = activity;
        AppLogger.logInfo("showPassword", "registering events ");
        subscribeEvents();
    }

    /**
     * Runs after a successful activation (events 15 and 4). It sends operation 41 with a JSON body
     * where jail_broken is 1 or 0 from RootDetector and modified_os is 1. It then sends device
     * info, storage encryption and passcode state, in that order. If put throws a JSONException,
     * the error is only printed and the operation is still sent with whatever keys were added.
     */
    private void reportDeviceState() {
        JSONObject details = new JSONObject();
        int jailBroken = RootDetector.isSecurityCompromised() ? 1 : 0;
        try {
            details.put("jail_broken", jailBroken);
            details.put("modified_os", 1);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        ServerCommunicator.getInstance().sendOperationNow(41, new Object[]{details});
        DeviceInfo.getInstance().sendDeviceInfo();
        reportStorageEncryption();
        reportPasscodeState();
    }

    /**
     * Sends report type 9 with whether PasscodePolicyManager sees an active device admin, boxed as
     * a Boolean.
     */
    private void reportPasscodeState() {
        boolean passocdeActivation = PasscodePolicyManager.getInstance()
                .hasActiveAdmin();
        AppLogger.logError("passcode_present", "passocdeActivation=="
                + passocdeActivation);
        DeviceReporter.getInstance().sendReport(9, Boolean.valueOf(passocdeActivation));
    }

    /**
     * Shown when pwd_exists is -1. Setting pendingAction to 5 makes the positive button open
     * password reset.
     */
    private void showAccountLockedDialog() {
        this.pendingAction = 5;
        String message = this.activityScreen
                .getString(R.string.dlg_reset_pwd2);
        String details = this.activityScreen
                .getString(R.string.dlg_account_locked);
        String title = this.activityScreen
                .getString(R.string.dlg_reset_password);
        DialogManager.getInstance().showTitledMessageDialog(this.activityScreen,
                message, details, title,
                new DialogEventHandler(this.pendingAction));
    }

    /**
     * @return false if the device was found disabled or deleted, true otherwise.
     */
    private boolean checkDeviceStatus() {
        boolean result = false;
        // A missing status file means no status has been recorded yet, and this counts as usable
        // (true). For example, device_status "deleted" starts verification, sets statusCode to 5
        // and returns false, so the update cases skip reloading settings.
        String fileText = PolicyStore.getDeviceStatus();
        if (fileText != null) {
            String status = CustomXMLParser.getInstance().getElementContent(
                    fileText, "device_status");
            // Any status other than disabled or deleted falls through to return true.
            if (status.equals("disabled")) {
                onDeviceDisabled();
                return result;
            }
            if (status.equals("deleted")) {
                onDeviceDeleted();
                return result;
            }
        }
        return true;
    }

    private void onDeviceDeleted() {
        // go to device verification.
        this.activityScreen.startVerification();
        // Records the deleted state as 5, after verification has been started.
        this.statusCode = this.stateDeleted;
    }

    /**
     * Shows the device check screen and records the disabled state as stateSkip (3).
     */
    private void onDeviceDisabled() {
        this.activityScreen.showDeviceCheck();
        this.statusCode = this.stateSkip;
    }

    /**
     * Starts an ActionThread that owns this controller, so its work runs on a new thread instead
     * of the caller's.
     */
    private void startBackgroundTask() {
        new ActionThread(this).start();
    }

    /**
     * Chooses the next screen once the device is activated. Device admin is opened first if the
     * user has just accepted activation. Otherwise login opens when a password is stored, and
     * sign-in/sign-up when none is.
     */
    private void routeLoginAction() {
        AppLogger.logInfo("GLA", "Activation ctrl: getLoginAction..");
        if (this.activityScreen.activationAccepted) {
            this.activityScreen.openDeviceAdmin();
            // Clearing the flag means the next call falls through to login or sign-in instead of
            // opening device admin again.
            this.activityScreen.activationAccepted = false;

        } else if (PolicyStore.isPasswordSet()) {
            this.activityScreen.openLogin();
        } else {
            this.activityScreen.openSignInSignUp();
        }

    }

    /**
     * The activity is removed from Main's list before it finishes. Then event 42 is posted to
     * chain 8 with no payload.
     */
    private void exitToLauncher() {
        Main.removeActivity(this.activityScreen);
        this.activityScreen.finish();
        Main.postToChain(42, null, 8);
    }

    // Android Specific Code ...
    private void reportStorageEncryption() {

        // Report type 8 is sent only when there is no stored status or when the current
        // DevicePolicyManager status differs from the stored one. The new value is saved each
        // time, so an unchanged status is not reported again. Example: stored 1 and current 3
        // saves "3" and reports it; stored 3 and current 3 does nothing.
        boolean hasStorageEncryptionStatus = PolicyStore.hasStorageEncryptionStatus();
        int storageEncryptionStatus = Main.devicePolicyManager
                .getStorageEncryptionStatus();
        if (hasStorageEncryptionStatus) {

            if (PolicyStore.getStorageEncryptionStatus() != storageEncryptionStatus) {
                PolicyStore.saveSetting("storageEncryptionStatus", Integer.toString(storageEncryptionStatus));
                DeviceReporter.getInstance().sendReport(8,
                        DeviceInfo.getInstance().getEncryptionStatusName(
                                storageEncryptionStatus));

                AppLogger.logDebug("createSendDeviceEventBody", "storageEncryption status ="
                        + storageEncryptionStatus + " details = "
                        + DeviceInfo.getInstance().getEncryptionStatusName(storageEncryptionStatus));
            }
        } else {
            // No status stored yet, so the current value is always saved and reported.
            PolicyStore.saveSetting("storageEncryptionStatus", Integer.toString(storageEncryptionStatus));

            DeviceReporter.getInstance().sendReport(8,
                    DeviceInfo.getInstance().getEncryptionStatusName(
                            storageEncryptionStatus));

            AppLogger.logDebug("createSendDeviceEventBody", "storageEncryption status ="
                    + storageEncryptionStatus + " details = "
                    + DeviceInfo.getInstance().getEncryptionStatusName(storageEncryptionStatus));
        }
    }

    // End Android specific code ..

    @Override
    public void afterTextChanged(Editable editText) {
        // Checks again, after each edit, whether the submit button may be enabled.
        updateSubmitState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Returns 2 for every event number it handles, whatever the outcome, and 3 for any other, so
     * the caller can tell handled events from ignored ones. Each case casts p2 to Operation, and a
     * progress of 1 means that step succeeded.
     */
    @Override
    public int handle(int numEvent, Object p2) {
        int resultCode = 2;
        int progress;
        if (numEvent == 5) {
            AppLogger.logInfo("showPassword", "got event no " + numEvent);
        }
        switch (numEvent) {

            // Activation code response. It stores activation_code and asks the screen for a reset.
            // Certificates can be requested only once a CSR exists; until then, this controller
            // joins chain 2 and goes on in case 26.
            case 0: {
                Operation op = (Operation) p2;
                if (op.getProgress() == 1) {
                    String inputReceived = (String) op.getResult();
                    this.activationCode = CustomXMLParser.getInstance().xmlGetElementContentByNameJni(inputReceived, "activation_code");
                    if (this.activationCode.equals("")) {
                    }
                    this.activityScreen.requestReset();
                    if (PolicyStore.isCsrCreated()) {
                        AppLogger.logInfo("Parallel", "DB says that CSR is Created ...Requesting certificates...");
                        Activator.getInstance().activate(this.activationCode);


                    } else {
                        // Wait for the event that the CSR has been created.
                        AppLogger.logInfo("Parallel", "DB says that CSR is not Created ...App waits for the event...");
                        // Events on chain 2 arrive here as case 26, which reuses the
                        // activationCode just stored. This replaces the chain held in
                        // pendingNotification.
                        this.pendingNotification = ChainRegistry.getChain(2);
                        this.pendingNotification.addHandler(this, 1000);
                    }
                    return 2;
                } else {
                    // On failure, the dialog's positive button leaves the screen (action 1000).
                    UiUtils.handleOperation(op, this.activityScreen,
                            new DialogEventHandler(1000, op));
                }
                return 2;
            }

            // Second half of case 0, after the CSR has been created. A failed CSR shows an error
            // dialog whose positive button exits.
            case 26: {
                AppLogger.logInfo("Parallel", "Event Received that CSR is Created ...Requesting certificates...");
                Operation evt = (Operation) p2;
                progress = evt.getProgress();
                if (progress == 1) {
                    AppLogger.logInfo("Parallel", "CSRs created... Firing event...");
                    Activator.getInstance().activate(this.activationCode);
                } else {
                    this.pendingAction = 1000;
                    DialogManager.getInstance().showErrorDialog(
                            this.activityScreen, evt.getProgress(), evt,
                            new DialogEventHandler(this.pendingAction, evt));
                }
                return 2;
            }

            // Certificate response. If the result is "Skipped", it counts as success with nothing
            // to store.
            case 1: {
                boolean result;
                Operation evtActivationFinish = (Operation) p2;
                progress = evtActivationFinish.getProgress();
                if (progress == 1) {
                    String data;
                    // result starts true and each step below is ANDed into it. &= always evaluates
                    // its right side, so later steps still run after one fails, and the response
                    // file is always deleted. Example: parseStoreCertificates returns 1, so result
                    // becomes false, createPKCSFile still runs, and the operation is then reported
                    // as failed.
                    result = true;

                    data = (String) evtActivationFinish.getResult();
                    if (data.equals("Skipped")) {

                        result = true;
                    } else {
                        // Write the received certificate response to a file.
                        result &= FileUtils.writeBytes(
                                PolicyStore.certRespPath,
                                data.getBytes(), false);
                        // Parse and store the received certificates.
                        result &= (Activator.getInstance()
                                .parseStoreCertificates() == 0);

                        // Delete the certificate response file.
                        result &= FileUtils
                                .deleteFile(PolicyStore.certRespPath);

                        // Create the PKCS#12 file.
                        result &= (Activator.getInstance()
                                .createPKCSFile() == 0);

                        result &= Activator.getInstance()
                                .checkStoredSettings();
                    }

                    // On success, the certificate is marked as generated and the same activation
                    // code goes to reportLocation. On failure, progress is changed to 4 before the
                    // operation goes to the error UI.
                    if (result) {
                        PolicyStore.setCertGenerated(true);
                        Activator.getInstance().reportLocation(this.activationCode, this.activityScreen);
                    } else {
                        evtActivationFinish.setProgress(4);
                        UiUtils.handleOperation(evtActivationFinish, this.activityScreen, new DialogEventHandler(
                                1000, evtActivationFinish));
                    }
                } else {
                    UiUtils.handleOperation(evtActivationFinish, this.activityScreen,
                            new DialogEventHandler(1000, evtActivationFinish));
                }
                return resultCode;
            }

            case 2:
            case 68: {
                // Policy update for events 2 and 68. The public key exists as a file only while
                // configManagerUpdate runs and is deleted right after.
                Operation evtGetFilterUpdatesFinished = (Operation) p2;
                if (evtGetFilterUpdatesFinished.getProgress() == 1) {
                    String content = (String) evtGetFilterUpdatesFinished.getResult();

                    FileUtils.writeBytes(PolicyStore.pubkeyPath,
                            PolicyStore.getPubKey(), false);

                    int updateResult = Activator.getInstance()
                            .configManagerUpdate(content,
                                    new String(PolicyStore.getPubKey()));

                    FileUtils.deleteFile(PolicyStore.pubkeyPath);

                    // A result of 0 applies the policy XML and reinitialises PolicyStore, in that
                    // order.
                    if (updateResult == 0) {
                        PolicyStore.applyPolicyXml(content);
                        PolicyStore.initialize();
                    } else {
                        // A nonzero result stops the flow with a signature error (progress 9) only
                        // when signature checking is on. When it is off, the flow goes on to the
                        // device status check.
                        if (Main.signatureCheckEnabled) {// update failed
                            evtGetFilterUpdatesFinished.setProgress(9);
                            evtGetFilterUpdatesFinished.setMessage(this.activityScreen.getString(R.string.dlg_msg_signature_invalid));
                            this.pendingAction = 1000;
                            DialogManager.getInstance().showErrorDialog(this.activityScreen,
                                    evtGetFilterUpdatesFinished.getProgress(), evtGetFilterUpdatesFinished, new DialogEventHandler(
                                            this.pendingAction, evtGetFilterUpdatesFinished));
                            return resultCode;
                        }
                    }

                    // For a disabled or deleted device, checkDeviceStatus has already changed the
                    // screen, so settings are not reloaded. Otherwise settings reload and the
                    // Activator is cleared.
                    if (checkDeviceStatus()) {
                        // device is activated..
                        Main.reloadSettings();
                        Activator.getInstance().clear();
                        return resultCode;
                    }

                } else {


                    UiUtils.handleOperation(evtGetFilterUpdatesFinished, this.activityScreen,
                            new DialogEventHandler(1000, evtGetFilterUpdatesFinished));
                }
                return resultCode;
            }

            // Same key-file and signature handling as events 2 and 68. After the status check
            // passes, however, Activator.reset runs when a VPN PKCS password is stored, and
            // refresh runs otherwise.
            case 12: {
                Operation opMsgGetFilterUpdatesEmail = (Operation) p2;
                if (opMsgGetFilterUpdatesEmail.getProgress() == 1) {

                    String content = (String) opMsgGetFilterUpdatesEmail.getResult();


                    FileUtils.writeBytes(PolicyStore.pubkeyPath,
                            PolicyStore.getPubKey(), false);

                    FileUtils.writeBytes(PolicyStore.pubkeyPath,
                            PolicyStore.getPubKey(), false);

                    int updateResult = Activator.getInstance()
                            .configManagerUpdate(content,
                                    new String(PolicyStore.getPubKey()));

                    FileUtils.deleteFile(PolicyStore.pubkeyPath);
                    FileUtils.deleteFile(PolicyStore.pubkeyPath);


                    if (updateResult == 0) {
                        PolicyStore.applyPolicyXml(content);
                        PolicyStore.initialize();
                    } else {
                        if (Main.signatureCheckEnabled) {
                            opMsgGetFilterUpdatesEmail
                                    .setProgress(9);
                            opMsgGetFilterUpdatesEmail
                                    .setMessage(this.activityScreen
                                            .getString(R.string.dlg_msg_signature_invalid));
                            this.pendingAction = 1000;
                            DialogManager.getInstance().showErrorDialog(
                                    this.activityScreen,
                                    opMsgGetFilterUpdatesEmail.getProgress(),
                                    opMsgGetFilterUpdatesEmail,
                                    new DialogEventHandler(
                                            this.pendingAction,
                                            opMsgGetFilterUpdatesEmail));
                            return 2;
                        }
                    }

                    if (checkDeviceStatus()) {
                        // device is activated..
                        Main.reloadSettings();
                        if (PolicyStore.getVpnPkcsPass() != null) {
                            Activator.getInstance().reset();
                            return resultCode;
                        } else {
                            Activator.getInstance().refresh();
                            return resultCode;
                        }
                    }
                } else {
                    UiUtils.handleOperation(opMsgGetFilterUpdatesEmail,
                            this.activityScreen, new DialogEventHandler(
                                    1000,
                                    opMsgGetFilterUpdatesEmail));
                }
                return resultCode;
            }

            // Device admin status post. Success is only logged, and both outcomes return 2.
            case 52: {
                Operation opPostDeviceEvent = (Operation) p2;
                if (opPostDeviceEvent.getProgress() == 1) {
                    AppLogger.logInfo("Device Admin Status", "Status OK");
                    return resultCode;
                }
                return resultCode;
            }

            // The server confirmed activation. The device is marked activated before registering
            // with GcmRegistrationManager, choosing the next screen and reporting device state.
            case 15: {
                Operation operation = (Operation) p2;
                if (operation.getProgress() == 1) {
                    PolicyStore.setDeviceActivated(true);
                    GcmRegistrationManager.getInstance().register();
                    routeLoginAction();
                    reportDeviceState();
                } else {
                    UiUtils.handleOperation(operation, this.activityScreen,
                            new DialogEventHandler(1000, operation));
                }
                return resultCode;
            }
            case 4: {

                Operation opMalwareScanFinished = (Operation) p2;
                if (opMalwareScanFinished.getProgress() == 1) {
                    // A scan runs only when a registration id is present and either the feature
                    // flags are not configured or flag 2 is set. Example: id present, flags
                    // configured, flag 2 clear gives no scan. Routing and reporting happen in
                    // every success case.
                    if (!GcmRegistrationManager.getInstance().getRegistrationId().equals(
                            "")) {
                        if (!FeatureFlags.getInstance().isConfigured()) {
                            // Tab visibility
                            MalwareManager.getInstance().scanDevice(true);
                        } else if (FeatureFlags.getInstance().isConfigured()) {
                            if (FeatureFlags.getInstance().isFlagSet(2)) {
                                MalwareManager.getInstance().scanDevice(true);
                            }
                        }

                    }
                    routeLoginAction();
                    reportDeviceState();
                    return resultCode;
                }
                UiUtils.handleOperation(opMalwareScanFinished, this.activityScreen,
                        new DialogEventHandler(1000, opMalwareScanFinished));

                return resultCode;
            }

            // VPN certificate content is imported into PolicyStore, and then the Activator is
            // reset.
            case 62: {
                Operation op1 = (Operation) p2;
                if (op1.getProgress() == 1) {
                    String content = (String) op1.getResult();
                    PolicyStore.importVpnP12(content);
                    Activator.getInstance().reset();
                    return resultCode;
                }

                UiUtils.handleOperation(op1, this.activityScreen, new DialogEventHandler(
                        1000, op1));

                return resultCode;
            }
            // Password existence check. pwd_exists 0 clears the password flag and opens
            // sign-in/sign-up. 1 unlocks, marks a password as set and asks the Activator for
            // status. -1 locks and shows the account-locked dialog. Any other value returns 2
            // without changing the screen.
            case 5: {
                AppLogger.logInfo("act",
                        "event notify VERIFY_PASSWORD_EXISTS");

                Operation op = (Operation) p2;
                String inputReceivedPwdExists = null;
                AppLogger.logInfo("showPassword", "verify password");
                if (op.getProgress() == 1) {
                    inputReceivedPwdExists = (String) op.getResult();
                    String passwordExists = CustomXMLParser
                            .getInstance().getElementContent(
                                    inputReceivedPwdExists, "pwd_exists");
                    if (passwordExists.equals("0")) {
                        PolicyStore.setPasswordSet(false);

                        this.activityScreen.openSignInSignUp();
                        return resultCode;
                    } else if (passwordExists.equals("1")) {

                        ServerStatus.getInstance().setLocked(false);
                        PolicyStore.setPasswordSet(true);
                        this.activityScreen.requestReset();
                        Activator.getInstance().requestStatus();
                        return resultCode;

                    } else if (passwordExists.equals("-1")) {
                        ServerStatus.getInstance().setLocked(true);
                        showAccountLockedDialog();
                        return resultCode;
                    }
                } else {
                    UiUtils.handleOperation(op, this.activityScreen,

                            new DialogEventHandler(1000, op));

                }
                return resultCode;
            }

            // Event numbers this controller does not handle return 3.
            default: {
                resultCode = 3;
                return resultCode;
            }
        }
    }

    /**
     * Also leaves chain 2, which covers the handler added in case 0 while waiting for the CSR.
     */
    public void unregisterEventListeners() {
        HandlerChain chain = ChainRegistry
                .getChain(3);
        chain.removeHandler(this);
        chain = ChainRegistry.getChain(2);
        chain.removeHandler(this);
        chain = ChainRegistry.getChain(7);
        chain.removeHandler(this);
    }

    /**
     * Called when activation should continue. An activated device shows the checking screen and
     * starts the background thread. Otherwise activation is marked as skipped.
     */
    public void resumeActivation() {
        if (PolicyStore.isDeviceActivated()) {
            activityScreen.showCheckingDevice();
            startBackgroundTask();
            AppLogger.logInfo("mdm", "GCM Registration after isProductActivated is true");
        } else {

            markActivationSkipped();
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Records the skip, asks the screen for activation, and sends a status carrying a fixed string
     * through the Activator.
     */
    public void markActivationSkipped() {
        this.activationSkipped = true;
        this.activityScreen.requestActivation();
        Activator.getInstance().sendStatus("xyz007abc007");

    }

    /**
     * The submit button is enabled exactly while the screen reports its input as filled.
     */
    public void updateSubmitState() {
        if (this.activityScreen.isInputFilled()) {
            this.activityScreen.setButtonEnabled(true);
        } else {
            this.activityScreen.setButtonEnabled(false);
        }
    }

    /**
     * Exit confirmation with two buttons. Setting pendingAction to 1000 means the positive button
     * leaves the screen.
     */
    public void showExitDialog() {
        this.pendingAction = 1000;
        String title = this.activityScreen.getString(R.string.dlg_exit_title);
        String details = this.activityScreen
                .getString(R.string.dlg_autolock_exit_msg);
        String btnOk = this.activityScreen.getString(R.string.dlg_exit_btn);
        String btnCancel = this.activityScreen.getString(R.string.dlg_cancel);

        DialogManager.getInstance().showTwoButtonMessageDialog(this.activityScreen,
                details, title, btnOk, btnCancel,
                new DialogEventHandler(this.pendingAction));

    }

    public void showEnableAdminDialog() {

        // With action 6, the positive button requests device admin and the negative button exits.
        // Only the second button label is passed; the first label is null.
        this.pendingAction = 6;
        String message = this.activityScreen
                .getString(R.string.dlg_enable_admin_msg);
        String title = this.activityScreen
                .getString(R.string.dlg_enable_admin_title);
        this.activityScreen.getString(R.string.dlg_ok);
        String btnLater = this.activityScreen
                .getString(R.string.dlg_ok);
        DialogManager.getInstance().showTwoButtonMessageDialog(this.activityScreen,
                message, title, null, btnLater, new DialogEventHandler(
                        this.pendingAction));

    }

    public void subscribeEvents() {
        // Joins chains 3 and 7, passing 1000 with each. After this, pendingNotification refers to
        // chain 7.
        this.pendingNotification = ChainRegistry
                .getChain(3);
        this.pendingNotification.addHandler(this,
                1000);

        this.pendingNotification = ChainRegistry
                .getChain(7);
        this.pendingNotification.addHandler(this,
                1000);
    }

}// end class ActivationController
