/*
 * Fills the owner's pending queue on its own thread and, if the queue holds any packages, prompts
 * the first uninstall and then marks remediation as pending.
 */
package com.melbetia.access.android.model;

class RemediationCheckThread extends Thread
{
    final AppCatalogManager owner;
    RemediationCheckThread(AppCatalogManager owner)
    {
        super();
        this.owner = owner;
    }
    @Override
    public void run()
    {

        owner.loadPendingApps();
        if(owner.pendingQueue != null && owner.pendingQueue.size() > 0) {
            owner.showPendingRemediation();
            owner.remediationPending = true;
        }
    }
}
