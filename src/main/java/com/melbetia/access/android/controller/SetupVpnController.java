/*
 * Controls the VPN set-up fragment. Each edit re-enables or disables the set-up button depending
 * on whether a user name is entered. The button click or the keyboard Done action calls
 * onConnectRequested. That method checks that the VPN client is available, compares the entered
 * name with the stored VPN user name, and then either shows an already-connected message,
 * connects, or stores the new name and reconnects. Connecting uses the first address from
 * VpnConfig. The controller also listens on chain 8 and closes the set-up on event 42.
 */
package com.melbetia.access.android.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SecurityListFragment;
import com.melbetia.access.android.fragmenttest.SetupVpnFragment;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.utils.AppLogger;

public class SetupVpnController implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener, EventHandler, OnIndexChangedListener {

    private SetupVpnFragment fragment = null;

    private VpnConfig vpnConfig;

    private HandlerChain eventListener;

    /**
     * Set to 1001 before the already-connected dialog so onDialogConfirmed can tell which dialog
     * was answered.
     */
    public int state;

    private Activity activity = null;

    /**
     * initManager must run before connectVpn or getServerList, since both read vpnConfig, which
     * stays null until then.
     */
    public SetupVpnController(SetupVpnFragment fragment) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        registerListeners();
        initManager();
    }

    private void onDialogConfirmed() {
        switch (state) {
            default:
                break;
        }
    }

    private void onConnectRequested() {
        if (VpnHelper
                .getVpnState(activity) != VpnHelper.stateAvailable) {
            DialogManager.getInstance().showNoAnyConnectDialog(activity);
        } else {
            String vpnUserName = PolicyStore.getVpnUserName();
            // Names are compared ignoring case, so a stored "user1" and an entered "USER1" count
            // as the same user. A null stored name always takes the different-user branch.
            if (vpnUserName != null
                    && vpnUserName.equalsIgnoreCase(fragment.getUserName())) {// same user
                if (Main.vpnConnected) {
                    state = 1001;
                    String title = fragment
                            .getString(R.string.dlg_title_info);
                    String message = fragment
                            .getString(R.string.VPN_already_connected);
                    DialogManager dialog = DialogManager.getInstance();
                    // This controller is passed as the dialog listener, so the positive button
                    // reaches onIndexChanged and then onDialogConfirmed with state 1001.
                    dialog
                            .showMessageDialog(fragment.getActivity(), message,
                                    title, this);
                } else
                    connectVpn();
            } else {// different user
                // The new name is stored before connecting, so a repeated request with the same
                // name takes the same-user branch.
                PolicyStore
                        .setVpnUserName(fragment.getUserName());
                if (Main.vpnConnected) {
                    // Drops the existing connection and reconnects as the new user 1.5 s later,
                    // without blocking the main thread meanwhile.
                    disconnectVpn();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectVpn();
                        }
                    }, 1500);
                } else
                    connectVpn();
            }
        }
    }

    private void connectVpn() {
        AppLogger.logInfo("ccccc", "connecting...");
        String[] IPs = vpnConfig.getIpAddresses();
        // A null or empty list, or an empty first entry, returns before connecting and before the
        // keyboard is hidden.
        if (IPs == null || IPs.length <= 0 || IPs[0].equals(""))
            return;
        // Only the first configured address is used. With two servers configured, the second is
        // never tried here.
        VpnHelper
                .connect(activity, IPs[0]);

        AppLogger.logInfo("delay", "connectVpn called..........");
        // The list fragment is present only in some layouts, and the set-up may be closed before
        // the delayed reconnect runs, hence the null checks.
        SecurityListFragment fragList = fragment.getFragmentManager() == null ? null
                : (SecurityListFragment) fragment.getFragmentManager().findFragmentById(R.id.security_list);
        if (fragList != null) {
            fragList.hideKeyboard();
        }
    }

    private void disconnectVpn() {
        AppLogger.logInfo("ccccc", "disconnecting...");
        VpnHelper.disconnect(fragment
                .getActivity());
        AppLogger.logInfo("delay", "disconnectVpn called..........");
    }

    @Override
    public int handle(int eventId, Object data) {
        // Uses the same codes as LogoutController: 2 for handled, 3 for ignored.
        int status;
        switch (eventId) {

            case 42:
                status = 2;
                // Event 42 is posted on chain 8 by the logout exit dialog, so confirming exit
                // closes this set-up.
                fragment.closeSetup();
                break;
            default:
                status = 3;
                break;
        }
        return status;
    }

    public void initManager() {
        vpnConfig = VpnConfig.getInstance();
    }

    @Override
    public void onIndexChanged(int index) {
        switch (index) {

            case DialogInterface.BUTTON_POSITIVE:
                onDialogConfirmed();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateButtonState();
    }

    public void updateButtonState() {

        // Called on every edit, so the button always reflects whether a user name is currently
        // entered.
        if (fragment.isUserNameEntered()) {
            fragment.setSetupButtonEnabled(true);
        } else {
            fragment.setSetupButtonEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Do nothing
    }

    public String[] getServerList() {
        String[] servers = vpnConfig.getIpAddresses();
        return servers;
    }

    /**
     * Mirrors registerListeners, which subscribes only to chain 8.
     */
    public void unregisterListeners() {
        if (eventListener != null) {
            ChainRegistry.getChain(8).removeHandler(this);
        }
    }

    public void registerListeners() {
        eventListener = ChainRegistry.getChain(8);
        eventListener.addHandler(this, 1000);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click before the view id is checked.
        fragment.hideKeyboard();
        switch (v.getId()) {
            case R.id.setupVpnButton:
                onConnectRequested();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The button's enabled state stands in for "user name entered", so Done connects only
            // when a name is present. The keyboard is hidden either way.
            if (fragment.setupButton.isEnabled()) {
                onConnectRequested();
            }
            fragment.hideKeyboard();
        }
        // Always false, so the text view still performs its own default handling for the action.
        return handled;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Do nothing
    }

}
