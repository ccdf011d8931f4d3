/*
 * Drives the reset-password screen: it reacts to clicks and text edits on ScrReSetPassword, starts
 * worker threads that send numbered server operations, and handles messages from notification
 * chains 3 and 8 in handle, whose branches use the same numbers. A reset takes two rounds:
 * onResetClicked validates the fields and sends operation 21, and a successful 21 result carries a
 * salt that case 21 uses to double-hash the new password before ResetRequestTask sends operation
 * 25. A send-code click sends operation 24 instead. The static ScrReSetPassword.launchSource
 * decides the "newFlow" variants, and ResetDialogListener turns dialog buttons into closing,
 * re-requesting or returning a result.
 */
package com.melbetia.access.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrReSetPassword;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.HashUtils;
import com.melbetia.access.android.utils.PasswordPolicy;
import com.melbetia.access.android.utils.ServerStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordController implements TextWatcher, View.OnClickListener, EventHandler {

    /**
     * Set by ResetRequestTask to the double-hashed password just before operation 25 is sent; for
     * the "newFlow" launch, case 25 returns it as the "password" extra.
     */
    String password = null;
    /**
     * Recomputed from ScrReSetPassword.launchSource by sendCode and ResetRequestTask before each
     * send, because the worker threads read it when building their requests.
     */
    boolean newFlow = false;
    private HandlerChain notifier;
    private ScrReSetPassword activity = null;
    /**
     * Action code (1001 or 1002) passed to the next ResetDialogListener; it decides what that
     * dialog's positive button does.
     */
    private int pendingAction;
    private String errorMessage = "";
    /**
     * Holds the new password text captured in onResetClicked; case 21 hashes it and case 25
     * analyses its complexity.
     */
    private String userId = null;
    private String confirmPassword = null;
    /**
     * Reset code captured in onResetClicked and sent as the first argument of operation 25.
     */
    private String token = null;
    private String errorTitle = "Invalid Password";

    public ResetPasswordController(ScrReSetPassword activity) {
        this.activity = activity;
        // Registration happens in the constructor, so messages can reach handle as soon as the
        // controller exists.
        registerChannels();
        PasswordPolicy.refreshRequirements(ScrReSetPassword.launchSource.equals("newFlow"));
    }

    @Override
    public int handle(int messageID, Object data) {
        // Return code: -1 for messages 47 and 42, 2 for every handled operation outcome, 3 for any
        // other message ID.
        int result = -1;

        switch (messageID) {
            case 47:
                // Leaves chain 3, then re-evaluates the reset button.
                detachFromChannel();
                updateButtonState();
                break;
            case 21:
                Operation operation = (Operation) data;

                // Only progress 1 continues the reset; any other value gets the generic operation
                // handling with a 1001 listener.
                if (operation.getProgress() == 1) {
                    String salt = (String) operation.getResult();
                    // The result is XML, and the content of its salt element is combined with the
                    // new password below.
                    String saltVal = CustomXMLParser.getInstance().getElementContent(salt, "salt");

                    JSONObject parameters = new JSONObject();

                    try {
                        parameters.put("history", "1");
                        parameters.put("cookies", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Sends the reset code, the new password double-hashed with the salt, and
                    // options history=1 and cookies=0; this starts the second round, operation 25.
                    sendResetRequest(token, HashUtils.doubleHashPassword(userId, saltVal), parameters);
                    result = 2;
                } else {
                    UiUtils.handleOperation(operation, activity, new ResetDialogListener(1001, operation));
                    result = 2;
                }
                break;

            case 24:
                Operation operationResModel = (Operation) data;
                // Progress 1 calls the activity's sendResetRequest; progress 5, 2 or 4 gets
                // generic handling; any other value, for example 3, falls to the error branch
                // below.
                if (operationResModel.getProgress() == 1) {
                    activity.sendResetRequest();
                    result = 2;
                } else if (operationResModel.getProgress() == 5
                        || operationResModel.getProgress() == 2
                        || operationResModel.getProgress() == 4) {
                    UiUtils.handleOperation(operationResModel, activity, new ResetDialogListener(1001, operationResModel));
                    result = 2;
                } else {
                    // Set before the dialog so its positive button calls activity.sendResetRequest
                    // again.
                    pendingAction = 1001;
                    activity.sendResetRequest();
                    String errorXml = (String) operationResModel.getResult();
                    // A null result skips the XML lookup; otherwise a "Mail Error" substring in
                    // the error element selects the dedicated email-error dialog.
                    boolean isMailError = (errorXml != null && CustomXMLParser.getInstance().getElementContent(errorXml, "error").contains("Mail Error"));
                    if (isMailError) {
                        String title = activity.getString(R.string.email_error_title);
                        String message = activity.getString(R.string.email_error_msg);
                        String positiveButton = activity.getString(R.string.dlg_close);
                        DialogManager.getInstance().showTitledMessageDialog(activity, message, title, positiveButton, new ResetDialogListener(pendingAction));
                        result = 2;
                    } else {
                        UiUtils.handleOperation(operationResModel, activity, new ResetDialogListener(1001, operationResModel));
                        result = 2;
                    }
                }
                break;
            case 25:
                Operation operationPassReset = (Operation) data;

                if (operationPassReset.getProgress() == 1) {
                    // The reset flag is stored before either launch path branches, so both paths
                    // record it.
                    PolicyStore.setPasswordReset(true);
                    if (userId != null && !userId.isEmpty()) {
                        // Complexity is analysed only for a non-empty password, and the digest
                        // goes to UiUtils.setCallback.
                        PasswordPolicy.PasswordComplexity digest = PasswordPolicy.getInstance().analyzePassword(userId);
                        UiUtils.setCallback(digest);
                    }
                    // For the "newFlow" launch the screen returns RESULT_OK with the stored hashed
                    // password and closes at once, with no success dialog.
                    if (ScrReSetPassword.launchSource.equals("newFlow")) {
                        Intent i = new Intent();
                        i.putExtra("password", password);
                        activity.setResult(Activity.RESULT_OK, i);
                        activity.finish();
                        result = 2;
                        return result;
                    } else {
                        // 1002 makes the success dialog's positive button clear the ServerStatus
                        // lock and close the screen with RESULT_OK.
                        pendingAction = 1002;
                        activity.sendResetRequest();
                        String title = activity.getString(R.string.dlg_title_info);
                        String message = activity.getString(R.string.dlg_resetpwd_success);
                        String positiveButton = activity.getString(R.string.dlg_btn_continue);
                        DialogManager.getInstance().showTitledMessageDialog(activity, message, title, positiveButton, new ResetDialogListener(pendingAction));
                        result = 2;
                    }
                } else {
                    UiUtils.handleOperation(operationPassReset, activity, new ResetDialogListener(1001, operationPassReset));
                    result = 2;
                }
                break;

            case 42:
                activity.finish();
                break;
            default:
                result = 3;
                break;
        }
        return result;
    }

    /**
     * Starts ResetRequestTask on a new thread, so this call returns before operation 25 is sent.
     */
    public void sendResetRequest(String token, String doubleHashPassword, JSONObject parameters) {
        new ResetRequestTask(this, token, doubleHashPassword, parameters).start();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing needed here
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing needed here
    }

    /**
     * Runs after every edit of a watched field, keeping the reset button in step with whether all
     * fields are filled.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateButtonState();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click, including cancel.
        activity.hideKeyboard();
        switch (v.getId()) {
            case R.id.sendCode:
                sendCode();
                break;
            case R.id.cancel:
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();

                break;
            case R.id.reset:
                onResetClicked();
                break;
            case R.id.activation_info_button:
                activity.openPasswordHelp();
                break;
        }
    }

    /**
     * Sets newFlow before starting operation 24, because ResetFlowStatusTask reads it on its own
     * thread; the processing indicator appears right after the thread starts.
     */
    public void sendCode() {
        if (ScrReSetPassword.launchSource.equals("newFlow")) {
            newFlow = true;
        } else {
            newFlow = false;
        }
        checkFlowStatus();
        activity.showProcessing();
    }

    public void checkFlowStatus() {
        new ResetFlowStatusTask(this).start();
    }

    /**
     * All three fields are captured at the click, and cases 21 and 25 later use these stored
     * values.
     */
    public void onResetClicked() {
        userId = activity.getNewPassword();
        confirmPassword = activity.getConfirmPassword();
        token = activity.getResetCode();

        boolean validatePassword = PasswordPolicy.getInstance().validateNewPassword(userId, confirmPassword, activity);
        if (validatePassword) {
            // On valid input the completed state is shown before operation 21 is sent.
            activity.showResetCompleted();
            startPasswordReset();
        } else {
            // On invalid input the local error dialog gets action 1001, so confirming it calls
            // activity.sendResetRequest; the message comes from PasswordPolicy.getMessage.
            activity.sendConfirmRequest();
            pendingAction = 1001;
            errorMessage = PasswordPolicy.getMessage();
            String positiveButton = activity.getString(R.string.dlg_ok);
            errorTitle = activity.getString(R.string.set_pwd_local_error_title);
            DialogManager.getInstance().showTitledMessageDialog(activity, errorMessage, errorTitle, positiveButton, new ResetDialogListener(pendingAction));
        }
    }

    /**
     * Sends operation 21 on a new thread; handle's case 21 expects an Operation whose result holds
     * a salt element.
     */
    public void startPasswordReset() {
        new ResetPasswordTask(this).start();
    }

    public void detachFromChannel() {
        // Only chain 3 is left here; the chain 8 registration from registerChannels stays.
        HandlerChain channel = ChainRegistry.getChain(3);
        channel.removeHandler(this);
    }

    public void updateButtonState() {
        if (activity.areFieldsFilled()) {
            activity.setResetEnabled(true);
        } else {
            activity.setResetEnabled(false);
        }
    }

    /**
     * Adds this controller to chains 3 and 8 with the same value 1000; notifier ends up holding
     * chain 8.
     */
    public void registerChannels() {
        notifier = ChainRegistry.getChain(3);
        notifier.addHandler(this, 1000);
        notifier = ChainRegistry.getChain(8);
        notifier.addHandler(this, 1000);
    }

    /**
     * Maps a dialog button index to an action: -1 runs the step for actionCode, -2 hands the
     * stored operation to UiUtils.startOperation, and other indexes do nothing.
     */
    class ResetDialogListener implements OnIndexChangedListener {
        private int actionCode;
        private Operation response;
        private int responseId;
        private int responseStatus;
        private boolean hasResponse;

        /**
         * For dialogs with no operation behind them; response stays null.
         */
        public ResetDialogListener(int action) {
            actionCode = action;
        }

        /**
         * Keeps the operation with its result code and progress so a -2 button can pass it on.
         */
        public ResetDialogListener(int action, Operation operation) {
            response = operation;
            responseId = operation.getResultCode();
            responseStatus = operation.getProgress();
            actionCode = action;
            hasResponse = true;
        }

        private void runOperation(Operation operation) {
            UiUtils.startOperation(operation);
        }

        private void handleAction(Operation operation) {
            switch (actionCode) {
                case 1000:
                    activity.finish();
                    break;

                case 1001:
                    activity.sendResetRequest();
                    break;
                case 1002:
                    ServerStatus.getInstance().setLocked(false);
                    Intent intent = new Intent();
                    // The "changePassword" launch (matched ignoring case) calls finishAfterReset;
                    // any other launch sets the "reset" extra to true. Either way RESULT_OK is set
                    // and the screen finishes.
                    if (ScrReSetPassword.launchSource.equalsIgnoreCase("changePassword")) {
                        activity.finishAfterReset();
                    } else {
                        intent.putExtra("reset", true);
                    }
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    break;
            }
        }

        @Override
        public void onIndexChanged(int index) {
            switch (index) {
                case -1:
                    handleAction(response);
                    break;

                case -2:
                    runOperation(response);
                    break;
            }
        }
    }
}
