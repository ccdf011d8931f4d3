/*
 * Handles logout for the settings list activity. The constructor subscribes the controller to
 * notification chains 3 and 8. logout() shows the logout screen and starts LogoutRequestThread,
 * which sends operation 19 to the server. When event 19 is handled, the VPN is dropped for Cisco
 * types, the login screen is opened and the session is stopped and cleared. The exit dialog
 * instead logs out, shuts services down and posts event 42 on chain 8, which this handler and
 * other chain-8 handlers react to.
 */
package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.fragmenttest.SettingListActivity;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.policy.config.ServerPolicy;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrLogin;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;

public class LogoutController implements EventHandler {

    /**
     * Holds whichever chain registerListeners fetched last (chain 8); it is only checked for null
     * before unsubscribing.
     */
    private HandlerChain listener;
    private SettingListActivity activity = null;
    /**
     * Set to 1000 before the exit dialog is shown and handed to ExitDialogListener, which acts
     * only on that code.
     */
    private int dialogAction;
    private ServerPolicy serverPolicy;

    private int eventIdA = -1;
    private int eventIdB = -1;

    /**
     * True from sendLogoutEvent until event 19 is processed; here it is only written and logged.
     */
    private boolean loggingOut;

    /**
     * Latest Operation carried by event 19 or 28.
     */
    Operation lastEvent = null;

    public LogoutController(SettingListActivity activity) {
        this.activity = activity;
        registerListeners();
        serverPolicy = PolicyStore.getReadyInstance();

    }

    private void showDisconnectToast() {
        CharSequence text = activity.getText(R.string.VPNdisconnect_toast_msg);
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public int handle(int eventId, Object data) {

        // Returns 2 when the event was handled here and 3 for events this controller ignores. It
        // stays -1 when event 19 arrives after logout already finished.
        int status = -1;
        switch (eventId) {
            case 19:
                // navigateToLogin sets Main.loggedOut to true, so a repeated event 19 skips the
                // whole block and returns -1.
                if (!Main.loggedOut) {
                    // Unlike event 28, this cast is unchecked, so event 19 must carry an
                    // Operation.
                    lastEvent = (Operation) data;
                    // The type match ignores case, so values such as "CISCO" or "Cisco_SSL" also
                    // trigger the disconnect.
                    if (VpnConfig.getInstance().getVpnType()
                            .equalsIgnoreCase("cisco")
                            || VpnConfig.getInstance().getVpnType()
                            .equalsIgnoreCase("cisco_ssl")) {
                        // show disconnect Toast
                        if (Main.vpnConnected)
                            showDisconnectToast();
                        // disconnect vpn connection
                        VpnHelper.disconnect(activity);

                    }
                    // Leaves the screen and sets the session flags before the session is stopped
                    // and cleared.
                    navigateToLogin();
                    Main.stopSession();
                    Main.clearSession();
                    loggingOut = false;
                    AppLogger.logInfo("evetnotify", "eventnotify:::  " + loggingOut);
                    status = 2;
                }
                break;
            case 42:
                activity.logout();
                status = 2;
                break;
            case 28:
                // An event 28 whose data is not an Operation still returns 2 but keeps the
                // previous lastEvent.
                if (data instanceof Operation)
                    lastEvent = (Operation) data;
                status = 2;
                break;
            default:
                status = 3;
                break;
        }
        return status;
    }

    public void navigateToLogin() {
        Intent intent = new Intent(activity, ScrLogin.class);
        activity.startActivity(intent);

        // These flags are set after the login screen is started but before this activity finishes;
        // the loggedOut flag is what blocks handling event 19 twice.
        Main.sessionActive = false;
        Main.loggedOut = true;

        activity.finish();
    }

    public void unregisterListeners() {
        if (listener != null) {
            // Removes the handler from both chains it was added to in registerListeners.
            ChainRegistry.getChain(8).removeHandler(this);
            ChainRegistry.getChain(3).removeHandler(this);
        }
    }

    public void showExitDialog() {
        dialogAction = 1000;
        String title = activity.getString(R.string.dlg_exit_title);
        String message = activity.getString(R.string.dlg_autolock_exit_msg);
        String positiveButton = activity.getString(R.string.dlg_exit_btn);
        String negativeButton = activity.getString(R.string.dlg_cancel);

        DialogManager dialog = DialogManager.getInstance();
        dialog.showTwoButtonMessageDialog(activity, message, title, positiveButton,
                negativeButton,
                new ExitDialogListener(dialogAction));

    }

    /**
     * Answers the exit dialog. The action code is copied when the dialog is created, so the code
     * given at creation decides what a later button press does.
     */
    class ExitDialogListener implements OnIndexChangedListener {

        private Operation event;
        private int actionCode;

        public ExitDialogListener(int actionCode) {
            this.actionCode = actionCode;
        }

        private void executeAction(Operation event) {

            switch (actionCode) {
                case 1000:
                    activity.logout();
                    Main.shutdownServices(activity);
                    // Event 42 on chain 8 reaches this controller's handle, which calls
                    // activity.logout(). It also reaches SetupVpnController, which closes the VPN
                    // set-up.
                    Main.postToChain(42, null, 8);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onIndexChanged(int index) {

            AppLogger.logInfo("Dialog", "dialog on click listener controller with " + index + " action " + actionCode);

            switch (index) {
                case DialogInterface.BUTTON_POSITIVE:
                    executeAction(event);
                    break;
                default:
                    break;
            }
            // Runs after any button, not only the positive one. In the two-pane layout the list is
            // scrolled back to its first item.
            if (SecurityListActivity.isTwoPane) {
                activity.scrollToItem(0);
            }

        }
    }

    /**
     * Marks the user inactive and swaps in the logout screen before the server request starts on
     * its own thread.
     */
    public void logout() {

        Main.userActive = false;
        showLogoutView();
        sendLogoutEvent();
    }

    public void showLogoutView() {

        activity.setContentView(R.layout.verify_completed);
        UiUtils.setScreenBackground(activity, R.id.headerLayout);
        UiUtils.setTextResource(activity, R.id.tvTitle, R.string.title_logout);
        UiUtils.setTextResource(activity, R.id.tvMessage, R.string.msg_logout);

    }

    public void sendLogoutEvent() {
        // Set before the thread starts, so the flag is already true when the request goes out.
        loggingOut = true;
        AppLogger.logInfo("sendlogotevent", "sendlougot:::  " + loggingOut);

        Thread thread = new LogoutRequestThread(this);
        thread.start();

    }

    /**
     * Both chains get the same 1000 argument. The listener field ends up pointing at chain 8, and
     * unregisterListeners relies on it being non-null.
     */
    public void registerListeners() {
        // register handler
        listener = ChainRegistry.getChain(3);
        listener.addHandler(this, 1000);

        listener = ChainRegistry.getChain(8);
        listener.addHandler(this, 1000);
    }

}
