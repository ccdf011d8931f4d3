/*
 * Relays status callbacks from the remote VPN service onto the main looper, wrapping each in a
 * StatusRunnable that later calls handleStatus on the stored OpenVpnController.
 */
package com.melbetia.access.android.controller.vpn;

import android.os.Handler;
import android.os.Looper;

import com.melbetia.vpnapi.ipc.VpnStatusCallback;

class MainThreadCallback extends VpnStatusCallback.VpnStatusCallbackStub
{
    /**
     * Read by StatusRunnable.run to reach handleStatus.
     */
    final OpenVpnController outer;

    MainThreadCallback(OpenVpnController me)
    {
        outer = me;
    }

    @Override
    public void onStatusChanged(boolean displayMessage, String status)
    {
        Runnable statusRunnable = new StatusRunnable(this, displayMessage, status);

        // deliver the status on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(statusRunnable);
    }

}
