/*
 * Runs the login screen's flow across worker threads and notification chain 3. A login tap calls
 * verifyPassword, which starts SaltFetchThread (operation 21). handle on notification 21
 * double-hashes the typed password with the returned salt and starts LocationLookupThread, which
 * sends operation 9 or 69. When progress on those is 1, handle posts message 102 to LoginHandler
 * and stores the encrypted password and login code; otherwise it shows a dialog chosen from the
 * server's remaining-attempts count. fetchPolicyUpdate starts PolicyFetchThread (operation 40),
 * whose result is checked, applied and followed by leaving the login screen.
 */
package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.melbetia.access.android.ActivityTracker;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.activation.Activator;
import com.melbetia.access.android.controller.browser.UrlFilter;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.dataencryption.DataEncryptor;
import com.melbetia.access.android.geolocation.LocationFetcher;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrLogin;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.FileUtils;
import com.melbetia.access.android.utils.HashUtils;
import com.melbetia.access.android.utils.ServerStatus;

public class LoginController
        implements TextWatcher, View.OnClickListener, EventHandler {
    /**
     * Package-private, because LoginHandler and LocationLookupThread read controller.activity
     * directly.
     */
    ScrLogin activity;
    /**
     * Set just before each dialog is shown; performAction maps 1003 to password reset, 1001 to
     * sendStartMessage and 1000 to shutdown and exit.
     */
    private int dialogId;
    private Message pendingMessage = null;
    /**
     * Stays -1 until a failure response with XML is parsed by ServerStatus.
     */
    private int remainingAttempts = -1;
    private int attemptCount = 0;
    /**
     * Starts as an empty string, so the equals("disabled") checks are false until a server
     * response has been parsed.
     */
    private String accountStatus = "";
    private int maxLoginTries;
    private HandlerChain notificationHandle;
    private boolean syncEnabled = false;
    /**
     * Written by fetchPolicyUpdate before the fetch thread starts, and read in the notification 40
     * branch to choose how the device admin screen is opened.
     */
    private boolean autoLock = false;
     private int autoLockFlag=0;
    /**
     * Initialised with the field, so LoginHandler is bound to the looper of the thread that builds
     * this controller; message 102 posted from a worker thread is handled there.
     */
    public Handler handler = new LoginHandler(this);

    public LoginController(ScrLogin activity) {
        this.activity = activity;
        register();
    }

    public void unregister() {
        // notificationHandle is null until register has run, and in that case there is nothing to
        // remove from chain 3.
        if (notificationHandle != null) {
            ChainRegistry.getChain(3).removeHandler(this);
        }
    }

    @Override
    public int handle(int notification, Object args) {
        // Notifications 9, 69, 21, 40 and 42 return 2, including the early break in case 40; all
        // others return 3.
        int valid = 2;

        switch (notification) {
            case 9:
            case 69: {

                Operation operation = (Operation) args;
                if (operation.getProgress() == 1) {
                    // Message.obtain(handler, 0) creates the message with what 0; it is then set
                    // to 102, which LoginHandler turns into onLoginSucceeded on the handler's
                    // thread.
                    pendingMessage = Message.obtain(handler, 0);
                    pendingMessage.what = 102;
                    pendingMessage.sendToTarget();
                    String pwd = activity.getPassword();
                    // The password is encrypted to hex and stored only when it is non-null and
                    // non-empty.
                    if ((pwd != null) && (!pwd.isEmpty())) {
                        UiUtils.setCredential(DataEncryptor.getInstance().encryptToHex(pwd));
                    }
                    String xml = (String) operation.getResult();
                    // setLoginCode receives the raw result even when it is null;
                    // storeLoginCodeFromXml runs only for non-null XML.
                    PolicyStore.setLoginCode(xml);
                    if (xml != null) {
                        PolicyStore.storeLoginCodeFromXml(xml);
                    }
                } else {

                    // Progress 5, 2 or 4 goes to UiUtils.handleOperation with a 1001 listener that
                    // holds the operation; every other value apart from 1 is treated as a rejected
                    // password.
                    if (operation.getProgress() == 5
                            || operation
                            .getProgress() == 2
                            || operation
                            .getProgress() == 4) {

                        UiUtils.handleOperation(operation, activity,
                                new DialogResultListener(
                                        1001, operation));
                    } else {
                        activity.sendStartMessage();
                        String xml = (String) operation.getResult();
                        if (xml != null) {
                            // Without XML, remainingAttempts, accountStatus and syncEnabled keep
                            // their earlier values.
                            ServerStatus.getInstance().parseResponse(xml);
                            remainingAttempts = ServerStatus.getInstance().getRemainingAttempts();
                            accountStatus = ServerStatus.getInstance().getDeviceStatus();
                            syncEnabled = ServerStatus.getInstance().isLocked();
                        }
                        maxLoginTries = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().getNumTries();
                        AppLogger.logInfo("zero", "maxLoginTry: " + maxLoginTries);
                        AppLogger.logInfo("zero", "minLength: " + com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().getMinLength());
                        // Example: maxLoginTries 6 with remainingAttempts 3 gives 3 attempts made
                        // and the case 3 warning. If remainingAttempts is still -1, a limit of 6
                        // gives 7, which falls to default, and since -1 <= 0 the reset dialog is
                        // shown.
                        int attemptsMade = maxLoginTries - remainingAttempts;
                        // With a limit of four tries or fewer, every failure shows a dialog with
                        // dialogId 1003: reset-only when no attempts remain, otherwise a warning
                        // that includes the remaining count.
                        if (maxLoginTries <= 4) {
                            if (remainingAttempts <= 0) {
                                dialogId = 1003;
                                String message1 = activity.getString(R.string.dlg_reset_pwd1) + "\n"
                                        + "\n" + activity.getString(R.string.dlg_reset_pwd2);
                                String title = activity.getString(R.string.dlg_pwd_failure_title);
                                String bttText1 = activity
                                        .getString(R.string.dlg_reset_password);
                                String bttText2 = activity.getString(R.string.dlg_close);
                                DialogManager.getInstance().showTwoButtonMessageDialog(activity,
                                        message1, title, bttText1, "", new DialogResultListener(dialogId));
                            } else {
                                dialogId = 1003;
                                // The count is placed directly before the second string; for
                                // example, 2 gives warning1, a blank line, then "2" followed by
                                // the limit message.
                                String message1 = activity.getString(R.string.dlg_remaining_attempts_warning1) + "\n" + "\n" + remainingAttempts + activity
                                        .getString(R.string.dlg_password_limit_reach_msg);
                                String title = activity.getString(R.string.dlg_pwd_failure_title);
                                String bttText1 = activity
                                        .getString(R.string.dlg_reset_password);
                                String bttText2 = activity.getString(R.string.dlg_close);
                                DialogManager.getInstance().showTwoButtonMessageDialog(activity,
                                        message1, title, bttText1, bttText2, new DialogResultListener(dialogId));
                            }
                        } else {
                            // For limits above four, 1 or 2 attempts made give a plain failure
                            // dialog and 3 gives a warning with the count, both with dialogId
                            // 1001; any other value, including 0 or negative, uses the same 1003
                            // dialogs as small limits.
                            switch (attemptsMade) {
                                case 1:
                                case 2: {
                                    String message = activity.getString(R.string.dlg_pwd_failure);
                                    String title = activity.getString(R.string.dlg_pwd_failure_title);
                                    String bttText1 = activity.getString(R.string.dlg_close);
                                    dialogId = 1001;
                                    DialogManager.getInstance().showTitledMessageDialog(
                                            activity,
                                            message,
                                            title,
                                            bttText1,
                                            new DialogResultListener(dialogId));
                                }
                                break;

                                case 3: {
                                    String message = activity.getString(R.string.dlg_remaining_attempts_warning1) + "\n" + "\n" + remainingAttempts + activity
                                            .getString(R.string.dlg_remaining_attempts_warning2);
                                    String title = activity.getString(R.string.dlg_pwd_failure_title);
                                    String bttText1 = activity.getString(R.string.dlg_close);
                                    dialogId = 1001;
                                    DialogManager.getInstance().showTitledMessageDialog(
                                            activity,
                                            message,
                                            title,
                                            bttText1,
                                            new DialogResultListener(dialogId));
                                }

                                break;
                                default:
                                    if (remainingAttempts <= 0) {
                                        dialogId = 1003;
                                        String message1 = activity.getString(R.string.dlg_reset_pwd1) + "\n"
                                                + "\n" + activity.getString(R.string.dlg_reset_pwd2);
                                        String title = activity.getString(R.string.dlg_pwd_failure_title);
                                        String bttText1 = activity
                                                .getString(R.string.dlg_reset_password);
                                        String bttText2 = activity.getString(R.string.dlg_close);
                                        DialogManager.getInstance().showTwoButtonMessageDialog(activity,
                                                message1, title, bttText1, "", new DialogResultListener(dialogId));
                                    } else {
                                        dialogId = 1003;
                                        String message1 = activity.getString(R.string.dlg_remaining_attempts_warning1) + "\n" + "\n" + remainingAttempts + activity
                                                .getString(R.string.dlg_password_limit_reach_msg);
                                        String title = activity.getString(R.string.dlg_pwd_failure_title);
                                        String bttText1 = activity
                                                .getString(R.string.dlg_reset_password);
                                        String bttText2 = activity.getString(R.string.dlg_close);
                                        DialogManager.getInstance().showTwoButtonMessageDialog(activity,
                                                message1, title, bttText1, bttText2, new DialogResultListener(dialogId));
                                    }
                                    break;
                            }
                        }
                        // Checked after any failure dialog, so a disabled account also triggers
                        // sendVerifyMessage; without new XML the earlier status is used.
                        if (accountStatus.equals("disabled")) {
                            activity.sendVerifyMessage();
                        }
                    }
                }

            }
            break;

            case 21: {

                Operation operation = (Operation) args;
                String xml = (String) operation.getResult();

                // When the result is null, ServerStatus is not updated, and in the progress 1
                // branch getElementContent receives null.
                if (xml != null) {
                    ServerStatus.getInstance().parseResponse(xml);
                    accountStatus = ServerStatus.getInstance().getDeviceStatus();
                }

                // Order matters: success goes on to hashing; otherwise a disabled account is sent
                // to verification before generic operation handling is tried.
                if (operation.getProgress() == 1) {
                    String salt = CustomXMLParser.getInstance().getElementContent(
                            xml, "salt");
                    // The typed password is double-hashed with the server's salt, and that hash
                    // becomes the login string sent by LocationLookupThread.
                    String inputPassword = HashUtils.doubleHashPassword(
                            activity.getPassword(), salt);
                    startLocationLookup(inputPassword);
                } else if (accountStatus.equals("disabled")) {
                    activity.sendVerifyMessage();
                } else {
                    UiUtils.handleOperation(operation, activity,
                            new DialogResultListener(
                                    1001, operation));
                }
            }

            break;

            case 40: {

                Operation operation = (Operation) args;
                if (operation.getProgress() == 1) {
                    String policyXml = (String) operation.getResult();
                    // the public key is written to disk only for the signature check
                    FileUtils.writeBytes(PolicyStore.pubkeyPath, PolicyStore.getPubKey(), false);
                    // A return of 0 applies the policy XML. Otherwise, an error dialog is shown
                    // and the branch is left only when Main.signatureCheckEnabled is set; when it
                    // is clear, the XML is not applied but initialize and refreshLists still run.
                    int ret = Activator.getInstance().configManagerUpdate(policyXml, new String(PolicyStore.getPubKey()));
                    // Deleted straight after the check, whatever the result.
                    FileUtils.deleteFile(PolicyStore.pubkeyPath);
                    if (ret == 0) {
                        PolicyStore.applyPolicyXml(policyXml);
                    } else if (Main.signatureCheckEnabled) {
                        operation.setProgress(9);
                        operation.setMessage(activity.getString(R.string.dlg_msg_signature_invalid));

                        dialogId = 1000;
                        DialogManager.getInstance().showErrorDialog(activity, operation.getProgress(),
                                operation, new DialogResultListener(dialogId, operation));
                        // Leaves the switch before the navigation below, so the login activity is
                        // not finished while the error dialog is shown.
                        break;
                    }
                    PolicyStore.initialize();
                    UrlFilter.getInstance().refreshLists();
                }

                // Without autoLock, the activity starts device admin and Main.autoLocked is
                // cleared. With autoLock, ScrDeviceAdminActivity is launched with CLEAR_TOP and
                // SINGLE_TOP and a WAS_AUTO_LOCKED extra of 1.
                if (!autoLock) {
                    activity.startDeviceAdmin();
                    Main.autoLocked=false;
                }
                else {
                    Intent intent = new Intent(activity, ScrDeviceAdminActivity.class);
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    autoLockFlag=1;
                    intent.putExtra("WAS_AUTO_LOCKED", autoLockFlag);
                    activity.startActivity(intent);
                }

                // Runs after both paths above, including when progress was not 1.
                Main.loggedOut = false;
                activity.finish();
                // A pending launch is resumed instead of going to the home screen.
                if (Main.hasPendingLaunch)
                    Main.resumeLaunch(null);
                else
                    Main.startHome(autoLock);
                // Runs after finish; the activity is only passed to VpnHelper.disconnect.
                showInitialSetupIfNeeded();
                AppLogger.logInfo("autolock", "GET_POLICY_UPDATE_AUTO_UPDATE processed after login");
            }
            break;

            case 42:
                activity.exitLogin();

                break;
            default:
                valid = 3;
                break;
        }
        return valid;
    }

    protected void verifyPassword() {
        AppLogger.logInfo("Parallel", "Verify Password called...");
        requestSalt();
    }

    private void startLocationLookup(String login) {

        // loc stays null when no location is available, so LocationLookupThread sends operation 9
        // instead of 69.
        Location loc = null;
        LocationFetcher fetcher = new LocationFetcher(Main.context);
        if(fetcher.isLocationAvailable()) {
            loc = fetcher.getLastLocation();
        }
        LocationLookupThread locationLookup = new LocationLookupThread(this, loc, login);
        locationLookup.start();
    }

    public void fetchPolicyUpdate(boolean lock) {
        // Set before the thread starts, so the notification 40 branch sees the value for this
        // fetch.
        autoLock = lock;
        PolicyFetchThread policyThread = new PolicyFetchThread(this);
        policyThread.start();
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Called after each edit, so the button follows whether the password field has text.
        updateLoginButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    public void requestSalt() {
        // Returns at once; the answer to this request is handled in handle under notification 21.
        SaltFetchThread saltThread = new SaltFetchThread(this);
        saltThread.start();
    }

    // ::::::::::::::: GUI Listener method ::::::::::::
    // :::::::::::::::::::::::::::::::::::::::::
    // :::::::::::::::::::::::::::::::::::::::::

    /**
     * Enables the login button when a password has been entered, disables it
     * otherwise.
     */
    public void updateLoginButtonState() {

        if (activity.hasPasswordText()) {
            activity.setLoginButtonEnabled(true);
        } else {
            activity.setLoginButtonEnabled(false);
        }

    }

    // :::::::::::::::::::::::: UI action methods ::::::::::::::::::::::::::::
    // :::::::::::::::::::::::::::::::::::::::::
    // :::::::::::::::::::::::::::::::::::::::::

    public void showExitDialog() {
        // dialogId 1000 makes the positive button shut down services and post 42 on chain 8; the
        // negative button does nothing, because action 1000 is excluded from showing notice
        // details.
        dialogId = 1000;
        String title = activity.getString(R.string.dlg_exit_title);
        String message = activity.getString(R.string.dlg_autolock_exit_msg);
        String btnText1 = activity.getString(R.string.dlg_exit_btn);
        String btnText2 = activity.getString(R.string.dlg_cancel);
        DialogManager.getInstance().showTwoButtonMessageDialog(activity,
                message, title, btnText1, btnText2,
                new DialogResultListener(dialogId));
    }

    public void register() {
        notificationHandle = ChainRegistry.getChain(3);
        notificationHandle.addHandler(this, 1000);
    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden before any button's action.
        activity.hideKeyboard();
        switch (v.getId()) {

            case R.id.loginButton:
                // The verify UI is shown before the background salt request starts.
                activity.showVerifyPassword();
                verifyPassword();
                break;
            case R.id.forgotPwdButton:
                activity.startPasswordReset();
                break;
            // Finishes the activity, shuts down services and posts 42 on chain 8, then falls into
            // default, which only breaks.
            case R.id.rootErrorButton:
                activity.finish();
                Main.shutdownServices(activity);
                activity.finish();
                Main.postToChain(42,
                        null, 8);

            default:
                break;

        }

    }

    // ::::::::::::::::: DialogManager callback :::::::::::::::::
    // ::::::::::::::::::::::::::::::::::::::::::
    // ::::::::::::::::::::::::::::::::::::::::::

    class DialogResultListener implements OnIndexChangedListener {

        /**
         * Copied from dialogId at construction, so a later dialog that changes dialogId does not
         * affect this listener.
         */
        private int action;
        private Operation pendingNotice;
        private int requestId, requestType;
        private boolean hasNotice = false;

        public DialogResultListener(int dialogId) {

            action = dialogId;
        }

        /**
         * Keeps the operation so the negative button can open its details.
         */
        public DialogResultListener(int dialogId, Operation nnc) {

            pendingNotice = nnc;
            requestId = nnc.getResultCode();
            requestType = nnc.getProgress();
            action = dialogId;
            hasNotice = true;
        }

        private void performAction(Operation nnc) {

            // Only the positive button calls this; the operation argument is not consulted, only
            // action.
            switch (action) {

                case 1003:
                    activity.startPasswordReset();

                    break;
                case 1001:
                    activity.sendStartMessage();
                    break;
                case 1000:
                    Main.shutdownServices(activity);
                    activity.finish();
                    Main.postToChain(42,
                            null, 8);
                    // Set after notification 42 is posted to chain 8.
                    ActivityTracker.finishing=true;
                    break;

                default:
                    break;
            }

        }

        private void showNoticeDetail(Operation pendingNotice2) {
            UiUtils.startOperation(pendingNotice2);
        }

        @Override
        public void onIndexChanged(int positionId) {

            AppLogger.logInfo("Dialog",
                    "dialog on click listneer controller with " + positionId
                            + " action " + action);

            switch (positionId) {
                case DialogInterface.BUTTON_POSITIVE:
                    performAction(pendingNotice);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // The negative button opens the operation's details for every action except
                    // 1000 and 1003; with the one-argument constructor, pendingNotice is null and
                    // null is passed on.
                    if (action != 1000
                            && action != 1003)
                        showNoticeDetail(pendingNotice);
                    break;

                default:
                    break;
            }

        }
    }

    private void showInitialSetupIfNeeded() {
        // Disconnects the VPN when the trusted access configuration equals "", or when the DNS
        // list is null, empty or its first entry equals ""; for example, {""} disconnects.
        // Otherwise the VPN is left as it is.
        String[] dnsServers = VpnConfig.getInstance().getIpAddresses();
        if (PolicyStore.getTrustedAccessConf().equals("")) {
            VpnHelper.disconnect(activity);
        } else if ((dnsServers == null) || (dnsServers.length <= 0)
                || (dnsServers[0].equals(""))) {
            VpnHelper.disconnect(activity);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
