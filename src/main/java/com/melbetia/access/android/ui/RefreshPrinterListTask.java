/*
 * Reloads the print activity's printer adapter and redraws its list, doing nothing while the
 * adapter is null.
 */
package com.melbetia.access.android.ui;

class RefreshPrinterListTask implements Runnable {
    final PrintManagerActivity activity;

    RefreshPrinterListTask(PrintManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.printerAdapter != null) {
            activity.printerAdapter.reload();
            activity.printerAdapter.notifyDataSetChanged();
        }
    }
}
