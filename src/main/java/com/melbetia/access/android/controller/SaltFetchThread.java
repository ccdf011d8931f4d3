/*
 * Background thread that sends operation 21 with one empty-string argument; LoginController.handle
 * reads the salt from its notification 21 result.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SaltFetchThread extends Thread
{

    final LoginController  controller;

    SaltFetchThread(LoginController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        ServerCommunicator.getInstance().sendOperationNow(21,
        		new Object[] {""});
    }
}
