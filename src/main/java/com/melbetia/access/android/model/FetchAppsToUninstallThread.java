/*
 * Sends operation 1004 to the server on its own named thread; the reply returns to
 * AppCatalogManager.handle as event 1004.
 */
package com.melbetia.access.android.model;

import com.melbetia.access.android.network.ServerCommunicator;

class FetchAppsToUninstallThread extends Thread {
    final AppCatalogManager owner;
    FetchAppsToUninstallThread(AppCatalogManager owner, String name) {
        super(name);
        this.owner = owner;
    }
    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(1004, null);
    }
}
