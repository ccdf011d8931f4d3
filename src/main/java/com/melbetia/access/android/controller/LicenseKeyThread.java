/*
 * Background thread that sends operation 1002, with no arguments, synchronously through
 * ServerCommunicator, off the thread that started it.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class LicenseKeyThread extends Thread
{

    final LicenseActivationController controller;

    LicenseKeyThread(LicenseActivationController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        ServerCommunicator.getInstance().sendOperationNow(1002, null);
    }
}
