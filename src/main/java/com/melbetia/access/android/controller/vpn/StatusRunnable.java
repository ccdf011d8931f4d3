/*
 * Carries one status update and its show-message flag from MainThreadCallback onto the main
 * thread, where run passes both to the controller's handleStatus.
 */
package com.melbetia.access.android.controller.vpn;

class StatusRunnable implements Runnable
{
    final MainThreadCallback owner;
    private final boolean displayMessage;
    private final String status;

    StatusRunnable(MainThreadCallback parent, boolean showMessage, String newStatus)
    {
        owner = parent;
        displayMessage = showMessage;
        status = newStatus;
    }

    @Override
    public void run()
    {
        owner.outer.handleStatus(displayMessage, status);
    }
}
