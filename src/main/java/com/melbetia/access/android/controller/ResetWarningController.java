/*
 * Drives the warning screen shown before a password reset. A reset click in the "newFlow" launch
 * starts WarningSendCodeTask (operation 67), and handle's case 67 on progress 1 calls refreshFlow;
 * in any other launch the click calls refreshFlow directly, which starts WarningStatusTask
 * (operation 24). A successful 24 result is stored as the temporary password policy, loaded into
 * PasswordPolicy and followed by goToResetPassword. Failures open dialogs whose
 * WarningDialogListener, by action code, closes the screen, re-requests the start screen, or
 * returns an email-error result.
 */
package com.melbetia.access.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.policy.config.PasswordPolicy;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrReSetPasswordWarning;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;

public class ResetWarningController implements View.OnClickListener, EventHandler {

    private HandlerChain notifier;
    /**
     * The screen this controller drives; WarningSendCodeTask reads its email field directly.
     */
    ScrReSetPasswordWarning view = null;
    private String email = "";
    /**
     * Action code for the next dialog listener: 1001 calls view.sendStartRequest, 1002 returns the
     * email-error result.
     */
    private int errorCode;
    /**
     * Recomputed from view.launchSource in refreshFlow just before WarningStatusTask reads it on
     * its own thread.
     */
    boolean newFlow = false;

    public ResetWarningController(ScrReSetPasswordWarning activity) {
        registerChannels();
        this.view = activity;
    }

    private void sendCodeAsync() {
        new WarningSendCodeTask(this).start();
    }

    @Override
    public int handle(int messageID, Object data) {
        // Returns -1 for messages 42 and 67, 2 for handled 24 and 28 outcomes, 3 for any other ID.
        int result = -1;

        switch (messageID) {

            case 42:
                view.finish();
                break;
            case 24:
                Operation operation = (Operation) data;

                // On progress 1 the result string is saved to PolicyStore first, then parsed into
                // the policy.config PasswordPolicy before the reset screen opens.
                if (operation.getProgress() == 1) {
                    String policy = (String) operation.getResult();
                    PolicyStore.setTempPwdPolicy(policy);
                    PasswordPolicy.getInstance().loadPasswordPolicy(policy);
                    view.goToResetPassword();
                    result = 2;
                } else {
                    // Progress 5, 2 or 4 gets generic handling; any other non-1 value, for example
                    // 3, is checked for a mail error.
                    if (operation.getProgress() == 5
                            || operation.getProgress() == 2
                            || operation.getProgress() == 4) {
                        UiUtils.handleOperation(operation, view, new WarningDialogListener(1001, operation));
                        result = 2;
                    } else {
                        // Set before the dialog is built so its positive button calls
                        // view.sendStartRequest.
                        errorCode = 1001;
                        view.sendStartRequest();
                        String xmlError = (String) operation.getResult();
                        // A null result skips parsing; a "Mail Error" substring in the error
                        // element picks the email-error dialog.
                        boolean isMailError = (xmlError != null && CustomXMLParser.getInstance().getElementContent(xmlError, "error").contains("Mail Error"));
                        if (isMailError) {
                            String title = view.getString(R.string.email_error_title);
                            String message = view.getString(R.string.email_error_msg);
                            String positiveButton = view.getString(R.string.dlg_close);
                            DialogManager.getInstance().showTitledMessageDialog(view, message, title, positiveButton, new
                                    WarningDialogListener(errorCode));
                            result = 2;
                        } else {
                            UiUtils.handleOperation(operation, view, new WarningDialogListener(1001,
                                    operation));
                            result = 2;
                        }
                    }
                }
                break;
            case 67:
                Operation sendOperation = (Operation) data;

                // Progress 1 moves the flow on to operation 24 through refreshFlow.
                if (sendOperation.getProgress() == 1) {
                    refreshFlow();
                } else {
                    // Progress 5, 2 or 4 uses 1001; any other failure uses 1002, whose positive
                    // button ends the screen with RESULT_CANCELED and isEmailError=true.
                    if (sendOperation.getProgress() == 5
                            || sendOperation.getProgress() == 2
                            || sendOperation.getProgress() == 4) {
                        errorCode = 1001;
                    } else {
                        errorCode = 1002;
                    }
                    UiUtils.handleOperation(sendOperation, view, new WarningDialogListener(errorCode,
                            sendOperation));
                }
                break;

            case 28:
                // Message 28 only re-requests the start screen.
                view.sendStartRequest();
                result = 2;
                break;
            default:
                result = 3;
                break;
        }
        return result;
    }

    /**
     * Reached from a non-"newFlow" reset click and from a successful operation 67.
     */
    public void refreshFlow() {
        if (view.launchSource.equals("newFlow")) {
            newFlow = true;
        } else {
            newFlow = false;
        }
        checkStatus();
    }

    public void checkStatus() {
        new WarningStatusTask(this).start();
    }

    /**
     * Undoes both registrations made in registerChannels.
     */
    public void unsubscribe() {
        HandlerChain channel = ChainRegistry.getChain(3);
        channel.removeHandler(this);
        ChainRegistry.getChain(8).removeHandler(this);
    }

    /**
     * Same value 1000 on both chains; notifier ends up holding chain 8.
     */
    public void registerChannels() {
        notifier = ChainRegistry.getChain(3);
        notifier.addHandler(this, 1000);
        notifier = ChainRegistry.getChain(8);
        notifier.addHandler(this, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset:
                // The processing indicator is shown before either worker thread starts.
                view.showProcessing();
                // Only the "newFlow" launch sends a code first; other launches go straight to the
                // status request.
                if (view.launchSource.equals("newFlow")) {
                    sendCodeAsync();
                } else {
                    refreshFlow();
                }
                break;
            case R.id.cancel:
                // Cancel returns RESULT_CANCELED without the isEmailError extra.
                view.setResult(Activity.RESULT_CANCELED);
                view.finish();
                break;
        }
    }

    /**
     * Maps a dialog button index to an action: -1 runs the step for actionCode, -2 passes the
     * stored operation to UiUtils.startOperation, other indexes are ignored.
     */
    class WarningDialogListener implements OnIndexChangedListener {
        private int actionCode;
        private Operation response;
        private int responseId;
        private int responseStatus;
        private boolean hasResponse;

        /**
         * For dialogs not tied to an operation, such as the mail-error dialog; response stays
         * null.
         */
        public WarningDialogListener(int action) {
            actionCode = action;
        }

        /**
         * Keeps the operation so a -2 button can hand it back to UiUtils.startOperation.
         */
        public WarningDialogListener(int action, Operation operation) {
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
                    view.finish();
                    break;
                case 1001:
                    view.sendStartRequest();
                    break;
                case 1002:

                    // The extra lets the caller tell this cancellation apart from a plain cancel
                    // click.
                    Intent emailFailureIntent = new Intent();
                    emailFailureIntent.putExtra("isEmailError", true);
                    view.setResult(Activity.RESULT_CANCELED, emailFailureIntent);
                    view.finish();
                    break;
            }
        }

        @Override
        public void onIndexChanged(int index) {
            // Logs every index and action code before dispatch.
            AppLogger.logInfo("Dialog", "dialog on click listneer controller with " + index + " action " + actionCode);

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
