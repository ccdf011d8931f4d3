/*
 * Sends operation 70 to the server on its own named thread; AppCatalogManager.handle receives the
 * reply as event 70.
 */
package com.melbetia.access.android.model;

import com.melbetia.access.android.network.ServerCommunicator;

class FetchAppListThread extends Thread {
    final AppCatalogManager owner;
    FetchAppListThread(AppCatalogManager owner, String name) {
        super(name);
        this.owner = owner;
    }
    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(70, null);
    }
}
