package com.melbetia.access.android.controller;

import android.app.Dialog;

import com.melbetia.access.android.ActivityTracker;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Activate the device administration
 *
 *
 */
public class DeviceAdminController implements EventHandler,
        OnIndexChangedListener {
    /** Pending action */
    private int action;

    /** Reference current notifier */
    private HandlerChain notifier;

    /** Device registration screen */
    private ScrDeviceAdminActivity screen = null;

    /***
     * Constructor that sets a reference to the current screen
     *
     * @param screen
     *            The device administration screen
     */
    public DeviceAdminController(final ScrDeviceAdminActivity screen) {
        // Subscribes to chain 8 at construction; unsubscribe removes it again.
        this.screen = screen;
        subscribe();
    }

    /***
     * Run the action of the positive button.
     */
    private void runPositiveAction() {
        // Only action 6 has a positive action. Any other value does nothing.
        switch (action) {
            // enable device administration
            case 6: {
                screen.requestDeviceAdmin();
                break;
            }

        }
    }

    /***
     * Handle notifications
     *
     * @param message
     *            Notification id
     *
     * @see com.melbetia.access.android.notification.EventHandler#handle(int, java.lang.Object)
     */
    @Override
    public int handle(int message, Object arg) {
        // Returns 2 for message 42 and -1 for every other message.
        int ret = -1;
        switch (message) {
            case 42: {
                ret = 2;
                // On message 42 the screen drops its reference to this controller.
                screen.releaseController();
            }
            break;


            default:
                // Do nothing for other ids
        }

        return ret;
    }

    /***
     * Show the dialog asking to enable device administration
     */
    public void showEnableAdminDialog() {

        final String enableAdminMessage = screen
                .getString(R.string.dlg_enable_admin_msg);
        final String enableAdminTitle = screen
                .getString(R.string.dlg_enable_admin_title);
        final String cancel = screen.getString(R.string.dlg_ok);
        final String accept = screen.getString(R.string.dlg_ok);
        // Set before the dialog is shown, so the button handlers know which prompt is being
        // answered.
        action = 6;
        DialogManager.getInstance().showTwoButtonMessageDialog(screen, enableAdminMessage, enableAdminTitle, null, accept, this);

    }

    /***
     * Handle button clicks on the alert dialog
     *
     * @param index
     *            Index that matches the button
     *
     * @see com.melbetia.access.android.ui.OnIndexChangedListener#onIndexChanged(int)
     */
    @Override
    public void onIndexChanged(int index) {
        AppLogger.logDebug("Dialog",
                "dialog on click listneer controller with " + index + " action " + action);
        switch (index) {
            case Dialog.BUTTON_POSITIVE:
                // Positive button
                runPositiveAction();
                break;
            case Dialog.BUTTON_NEGATIVE:
                // Negative button
                if(action == 6) {
                    screen.finish();
                    Main.removeActivity(screen);
                    Main.postToChain(42, null,
                            8);
                    ActivityTracker.finishing = true;
                }
                break;
            default:
                // Do nothing
        }
    }

    /***
     * Subscribe this controller to notification chain 8
     */
    public void subscribe() {

        notifier = ChainRegistry
                .getChain(8);
        notifier.addHandler(this, 1000);
    }

    /***
     * Unsubscribe from the current notification chain
     */
    public void unsubscribe() {
        // Removes the controller from chain 8, the only chain subscribe joins.
        if (notifier != null) {
            // Remove this screen from the chain
            HandlerChain chain = ChainRegistry
                    .getChain(8);
            chain.removeHandler(this);
        }
    }

}
