/*
 * Drives the splash screen from events on chains 1 and 15. Event 101 proceeds when the EULA was
 * accepted and requests migration otherwise, and migration result 72 either proceeds or shows a
 * failure dialog. Proceeding happens at most once per controller. When airplane mode is on and no
 * network is available, an airplane-mode dialog is scheduled instead, and its buttons finish the
 * screen or open the system settings.
 */
package com.melbetia.access.android.controller;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.melbetia.access.android.AirplaneModeChecker;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrSplash;

public class SplashController implements EventHandler, OnIndexChangedListener {
    ScrSplash activity;
    /**
     * Set on the first call to proceedAfterSplash, including the delayed-dialog branch, so later
     * calls return at once.
     */
    private boolean proceeded = false;

    public SplashController(ScrSplash splashActivity) {
        this.activity = splashActivity;
        registerListeners();
    }

    @Override
    public int handle(int type, Object data) {
        switch (type) {
            case 101:
                navigateToNext();
                return 2;
            case 72:
                Operation result = (Operation)data;
                // The result must be a non-null Boolean, since it is unboxed directly.
                boolean canProceed = (Boolean)result.getResult();
                if (canProceed) {
                    proceedAfterSplash();
                } else {
                    activity.showMigrationFailedDialog();
                }
                // Unlike case 101, this case returns -1 rather than 2.
                return -1;
        }

        return 3;
    }

    public void proceedAfterSplash() {
        // The migration result (72) can arrive after the splash already found the migration done;
        // the splash proceeds once.
        if (proceeded) {
            return;
        }
        proceeded = true;
        if (AirplaneModeChecker.getInstance().isAirplaneModeOn(activity) && !Main.isNetworkAvailable()) {
            // new Handler() binds to the calling thread's Looper, so this call needs a thread that
            // has one; the dialog appears after 3000 ms.
            new Handler().postDelayed(new SplashDelayRunnable(this), 3000L);
        } else {
            Main.proceedFromSplash();
        }
    }

    @Override
    public void onIndexChanged(int which) {
        // -1 finishes the splash; -2 opens the airplane-mode settings as a new task and then
        // finishes.
        switch (which) {
            case -1:
                activity.finish();
                break;
            case -2:
                Intent launchAirplaneModeSettings = new Intent(
                        Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                launchAirplaneModeSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchAirplaneModeSettings);
                activity.finish();
                break;
        }
    }

    public void navigateToNext() {
        if (PolicyStore.isEulaAccepted()) {
            activity.sendProceedRequest();
        } else {
            activity.sendMigrationRequest();
        }
    }

    public void unregisterListeners() {
        ChainRegistry.getChain(1)
                .removeHandler(this);
        ChainRegistry.getChain(15)
                .removeHandler(this);
    }

    public void registerListeners() {
        ChainRegistry.getChain(1)
                .addHandler(this, 1000);
        ChainRegistry.getChain(15)
                .addHandler(this, 1000);
    }
}
