/*
 * Runs the print off the caller's thread. It fetches the printer at the controller's selected
 * position and prints the controller's job through PrintService. The boolean outcome is wrapped in
 * an Operation and posted as message 74 on chain 17, where PrintController shows the status.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.utils.AppLogger;

import printer.client.api.model.PrintJob;

class PrintThread extends Thread {
    final PrintController controller;
    Operation operation = new Operation();

    PrintThread(PrintController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Reads the position at run time, so it uses whichever row was clicked last.
        PrintJob printer = this.controller.printService.getPrinter(this.controller.selectedPosition);
        boolean printed = this.controller.printService.printFile(printer, this.controller.printJob);
        AppLogger.logError("Print status ", "" + printed);
        this.operation.setResult(Boolean.valueOf(printed));
        Main.postToChain(74, this.operation, 17);
    }
}
