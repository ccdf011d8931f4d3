package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Routes from the splash: 100 (EULA accepted) opens activation, 101 opens the EULA. The splash
 * finishes in both cases.
 */
class SplashHandler extends Handler {
    final ScrSplash activity;

    SplashHandler(ScrSplash activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                activity.startActivity(new Intent(activity, ScrActivation.class));
                activity.finish();
                break;
            case 101:
                activity.startActivity(new Intent(activity, ScrEula.class));
                activity.finish();
                break;
        }
    }
}
