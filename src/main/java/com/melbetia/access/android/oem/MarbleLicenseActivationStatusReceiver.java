/*
 * A broadcast receiver whose onReceive body is empty, so every delivered intent is ignored.
 */
package com.melbetia.access.android.oem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MarbleLicenseActivationStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
