/*
 * Controller for the messenger screen. It subscribes itself to chains 3, 8 and 18 as soon as it is
 * built and turns posted messages into calls on the activity. It also opens dialogs whose button
 * presses come back through DialogResultListener. verifySession shows progress and runs
 * SessionVerifyThread, and message 80 is handled here by reading a one-time session id from an XML
 * result and resetting the session. The paused flag, toggled by pause and resume, suppresses the
 * risk-score deny dialog. dialogType remembers whether the deny (7) or disabled (8) dialog is
 * open, so that dialog's OK press can open the security list.
 */
package com.melbetia.access.android.controller;

import android.view.View;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.MarbleMessengerActivity;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.CustomXMLParser;

public class MessengerController implements View.OnClickListener, EventHandler {
    /**
     * True between pause() and resume(); while set, messages 54 and 64 are skipped with return
     * code 3.
     */
    private boolean paused;
    private MarbleMessengerActivity activity = null;
    private HandlerChain subscription = null;
    private DialogManager dialog = null;
    private String sessionId = null;
    private String exitTitle = null;
    private String exitMessage = null;
    /**
     * Kind of the last titled dialog: 7 for risk deny, 8 for messenger disabled, -1 once its OK
     * press has been handled.
     */
    private int dialogType;

    public MessengerController(MarbleMessengerActivity activity) {
        this.activity = activity;
        // Subscribes at once, so the controller starts receiving chain messages before the
        // constructor returns; unregisterObservers detaches it.
        registerObservers();
    }

    @Override
    public int handle(int message, Object obj) {
        switch (message) {
            case 42:
                this.activity.closeSession();
                return 2;
            case 54:
            case 64:
                if (this.paused) {
                    return 3;
                }
                if (!PolicyStore.isRiskScoreBasedAutoRemediationEnabled()) {
                    return 3;
                }
                // obj is cast without a check, so messages 54 and 64 must carry an Operation.
                Operation operation = (Operation) obj;
                // Only an operation with progress 1 is checked: the string form of its result is
                // looked up with 3 as the second argument, and only an action equal to DENY,
                // ignoring case, opens the deny dialog; for example "deny" shows it, while null or
                // "ALLOW" just returns 2.
                if (operation.getProgress() == 1) {
                    Object riskScoreAction = PolicyStore.getRiskScoreAction(operation.getResult().toString(), 3);
                    String str = null;
                    if (riskScoreAction != null) {
                        // The policy action is cast to String, so the store must hand back a
                        // String here.
                        str = (String) riskScoreAction;
                    }
                    if (riskScoreAction != null && str != null && str.equalsIgnoreCase("DENY")) {
                        showDenyDialog();
                        return 2;
                    }
                }
                return 2;
            case 75:
                this.activity.notifyBack();
                return -1;
            case 80:
                Operation operation3 = (Operation) obj;
                // The spinner shown by verifySession is hidden first, whatever the outcome.
                this.activity.hideProgress();
                if (operation3.getProgress() == 1) {
                    // The result is read as an XML string; without a one_time_session_id element
                    // the stored id and the session are left as they were.
                    String elementContent = CustomXMLParser.getInstance().getElementContent((String) operation3.getResult(), "one_time_session_id");
                    if (elementContent != null) {
                        setSessionId(elementContent);
                        this.activity.resetSession();
                    }
                } else if (this.activity != null) {
                    // Failures go to the shared handler with request code 1004, so a negative
                    // press in its dialog cancels the operation.
                    UiUtils.handleOperation(operation3, this.activity, new DialogResultListener(1004));
                }
                // Runs on both the success and the failure path.
                this.activity.notifyBack();
                return 2;
            default:
                return -1;
        }
    }

    public void pause() {
        this.paused = true;
    }

    public void setSessionId(String str) {
        this.sessionId = str;
    }

    public void resume() {
        this.paused = false;
    }

    public void showDisabledDialog() {
        String string = this.activity.getString(R.string.messenger_disabled_dlg);
        String string2 = this.activity.getString(R.string.messenger_disabled_msg);
        String string3 = this.activity.getString(R.string.dlg_ok);
        this.dialog = DialogManager.getInstance();
        // Recorded before showing so the OK press, request 1001, knows this dialog should lead to
        // the security list.
        this.dialogType = 8;
        this.dialog.showTitledMessageDialog(this.activity, string2, string, string3, new DialogResultListener(1001));
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void registerObservers() {
        // The field is overwritten for each chain and ends on chain 18; unregisterObservers only
        // uses it as a sign that registration ran. All three chains get the same value 1000.
        this.subscription = ChainRegistry.getChain(3);
        this.subscription.addHandler(this, 1000);
        this.subscription = ChainRegistry.getChain(8);
        this.subscription.addHandler(this, 1000);
        this.subscription = ChainRegistry.getChain(18);
        this.subscription.addHandler(this, 1000);
    }

    public void verifySession() {
        // Progress is shown before the thread starts; case 80 in handle hides it again.
        this.activity.showProgress();
        new SessionVerifyThread(this).start();
    }

    public void unregisterObservers() {
        // The field is not cleared afterwards, so a second call repeats all three removals.
        if (this.subscription != null) {
            this.subscription = ChainRegistry.getChain(3);
            this.subscription.removeHandler(this);
            ChainRegistry.getChain(8).removeHandler(this);
            ChainRegistry.getChain(18).removeHandler(this);
        }
    }

    public void showExitDialog() {
        this.exitTitle = this.activity.getString(R.string.dlg_exit_title);
        this.exitMessage = this.activity.getString(R.string.dlg_exit_msg);
        DialogManager.getInstance().showTwoButtonMessageDialog(this.activity, this.exitMessage, this.exitTitle, this.activity.getString(R.string.dlg_exit_btn), this.activity.getString(R.string.dlg_cancel), new DialogResultListener(1000));
    }

    public void showDenyDialog() {
        this.dialogType = 7;
        // The title is formatted with the fixed name "Sample Chat".
        String string = this.activity.getString(R.string.dlg_risk_deny_title, new Object[]{"Sample Chat"});
        String string2 = this.activity.getString(R.string.dlg_risk_deny_msg);
        String string3 = this.activity.getString(R.string.dlg_ok);
        this.dialog = DialogManager.getInstance();
        this.dialog.showTitledMessageDialog(this.activity, string2, string, string3, new DialogResultListener(1001));
    }

    public void logout() {
        // The report is sent off the calling thread.
        new LogoutThread(this).start();
    }

    @Override
    public void onClick(View v) {
        // Only the refresh button is handled; any other view is ignored.
        switch (v.getId()) {
            case R.id.refreshButton:
                this.activity.refresh();
                return;
            default:
                return;
        }
    }

    // Handles the button pressed in a dialog opened for the given request code.
    class DialogResultListener implements OnIndexChangedListener {
        private Operation operation;
        /**
         * Identifies the dialog: 1000 exit, 1001 titled OK dialogs, 1004 operation error. It is
         * set to 0 after the first button press, so later presses do nothing.
         */
        private int requestCode;

        public DialogResultListener(int requestCode) {
            this.requestCode = requestCode;
        }

        private void onPositive(Operation op) {
            switch (requestCode) {
                case 1000:
                    // On exit confirmation, services stop and the session closes, then message 42
                    // on chain 8 makes every screen subscribed to it close as well.
                    Main.shutdownServices(MessengerController.this.activity);
                    MessengerController.this.activity.closeSession();
                    Main.postToChain(42, null, 8);
                    break;
                case 1001:
                    // Only the deny (7) and disabled (8) dialogs lead to the security list; -1
                    // afterwards stops the same dialogType from acting twice.
                    if (MessengerController.this.dialogType != 7 && MessengerController.this.dialogType != 8) {
                        break;
                    }
                    MessengerController.this.activity.openSecurityList();
                    MessengerController.this.dialogType = -1;
                    break;
                default:
                    break;
            }
        }

        private void onNegative(Operation op) {
            UiUtils.cancelOperation(op);
        }

        @Override
        public void onIndexChanged(int which) {
            // -1 is the positive button and -2 the negative; only the error dialog (1004) reacts
            // to a negative press.
            switch (which) {
                case -2:
                    if (requestCode == 1004) {
                        onNegative(operation);
                    }
                    break;
                case -1:
                    onPositive(operation);
                    break;
                default:
                    break;
            }
            requestCode = 0;
        }
    }
}
