/*
 * Sends server operation 77 with no payload through ServerCommunicator on a named background
 * thread, so fetchRevocationReason returns without waiting for the network.
 */
package com.melbetia.access.android.controller.vpn;

import com.melbetia.access.android.network.ServerCommunicator;

class RevocationFetchThread extends Thread
{
    final RevocationController owner;

    RevocationFetchThread(RevocationController parent, String name)
    {
        super(name);
        owner = parent;
    }

    @Override
    public void run()
    {
        ServerCommunicator.getInstance().sendOperationNow(77, null);
    }
}
