/*
 * Hosts the VPN setup screen and turns the back key into an exit confirmation. onCreate places a
 * SetupVpnFragment in the detail container. onKeyDown routes back presses to showExitDialog, which
 * records pendingAction and shows a two-button dialog with this activity as the listener. The
 * dialog's choice returns through onIndexChanged, and exitApp acts only when pendingAction holds
 * the exit code set just before.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.utils.AppLogger;

public class SetupVpnActivity extends MarbleBaseFragmentActivity implements
        OnIndexChangedListener {
    private boolean twoPane = false;
    SetupVpnFragment fragment;
    /**
     * Holds the action the open dialog confirms; showExitDialog always sets 1000, the only value
     * exitApp acts on.
     */
    private int pendingAction;

    /**
     * For any value other than 1000 nothing happens, so the dialog just closes.
     */
    private void exitApp() {
        switch (pendingAction) {
            case 1000:
                // Services are shut down before finish() so they stop even though the activity is
                // leaving.
                Main.shutdownServices(this);
                finish();
                Main.postToChain(
                        42,
                        null,
                        8);
                break;
        }
    }

    @Override
    public void onIndexChanged(int which) {
        AppLogger.logDebug("Dialog",
                "dialog on click listneer controller with " + which + " action "
                        + pendingAction);
        // BUTTON1 runs exitApp; BUTTON2 and any other index leave the activity open.
        switch (which) {
            case AlertDialog.BUTTON1:
                exitApp();
                break;
            case AlertDialog.BUTTON2:
                break;
        }
    }

    public void showExitDialog() {
        pendingAction = 1000;
        String title = getString(R.string.dlg_exit_title);
        String messageText = getString(R.string.dlg_autolock_exit_msg);
        String okay = getString(R.string.dlg_exit_btn);
        String cancel = getString(R.string.dlg_cancel);
        DialogManager.getInstance().showTwoButtonMessageDialog(this,
                messageText, title, okay, cancel, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_security_detail);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it; the restored fragment is not stored in the field.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // twoPane is never changed here, so the fragment always receives false.
            arguments.putBoolean("twoPane", twoPane);
            fragment = new SetupVpnFragment();

            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_detail, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes back, so the default finish never runs; leaving goes only
            // through the dialog.
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
