/*
 * Background thread that rebuilds the owner's client, reloads its printers, then posts event 73
 * carrying an Operation with a null result.
 */
package com.melbetia.access.android.printing;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.network.Operation;

class PrinterLoader extends Thread {

  final PrintService owner;
  Operation reporter = new Operation();

  PrinterLoader(PrintService s) {
    owner = s;
  }

  @Override
  public void run() {
    owner.cloudPrint = owner.initClient();
    owner.loadPrinters();

    reporter.setResult((Object) null);
    Main.postToChain(73, reporter, 17);
  }
}
