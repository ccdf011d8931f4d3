/*
 * Drives printing from a printer list. A click records the position and, if the network is up,
 * opens a confirmation dialog. Confirming shows a progress dialog and starts PrintThread, which
 * posts message 74 on chain 17 with the result. handle then opens a status dialog, and confirming
 * that closes the print manager. The static mode ties the steps together: 1 while the confirmation
 * is open, 2 for the status, and both showPrintDialog and continuePrint branch on it. Message 42
 * on chain 8 closes the print manager at any point.
 */
package com.melbetia.access.android.controller;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.printing.PrintService;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.PrintManagerActivity;

public class PrintController implements AdapterView.OnItemClickListener, EventHandler, OnIndexChangedListener {
    /**
     * Static, so every PrintController shares it and it keeps its last value after an instance is
     * gone; -1 until the first click.
     */
    private static int mode = -1;
    /**
     * List position from onItemClick; PrintThread uses it to pick the printer and showPrintDialog
     * to name it.
     */
    int selectedPosition = -1;
    PrintService printService = null;
    /**
     * Set from message 74; cleared after the success text is built.
     */
    boolean printSucceeded = false;
    PrintManagerActivity activity = null;
    private HandlerChain subscription;
    private DialogManager dialog = null;
    PrintManagerActivity.PrintJob printJob = null;

    public PrintController(PrintManagerActivity activity, PrintManagerActivity.PrintJob printJob) {
        this.activity = activity;
        this.printService = PrintService.getInstance();
        this.printJob = printJob;
        registerObservers();
    }

    private void startPrint() {
        new PrintThread(this).start();
    }

    @Override
    public int handle(int message, Object obj) {
        switch (message) {
            case 42:
                this.activity.closePrintManager();
                return 2;
            case 74:
                // The operation's result must be a Boolean, as PrintThread sets it.
                this.printSucceeded = ((Boolean) ((Operation) obj).getResult()).booleanValue();
                mode = 2;
                showPrintDialog();
                return 2;
            default:
                return -1;
        }
    }

    public void registerObservers() {
        this.subscription = ChainRegistry.getChain(17);
        this.subscription.addHandler(this, 1000);
        this.subscription = ChainRegistry.getChain(8);
        this.subscription.addHandler(this, 1000);
    }

    @Override
    public void onIndexChanged(int index) {
        // Both dialogs report here; -1, the positive button, continues according to mode, and any
        // other button does nothing.
        switch (index) {
            case -1:
                continuePrint();
                return;
            default:
                return;
        }
    }

    public void unregisterObservers() {
        this.subscription = ChainRegistry.getChain(17);
        this.subscription.removeHandler(this);
        this.subscription = ChainRegistry.getChain(8);
        this.subscription.removeHandler(this);
    }

    public void showPrintDialog() {
        this.dialog = DialogManager.getInstance();
        // The same printer id fills both the confirmation and the status text.
        String printerId = this.printService.getPrinterId(this.selectedPosition);
        String str;
        String string;
        String string2;
        switch (mode) {
            case 1:
                str = this.activity.getString(R.string.dlg_print_page_msg, new Object[]{printerId});
                String string3 = this.activity.getString(R.string.dlg_print_page_title);
                string = this.activity.getString(R.string.ok);
                string2 = this.activity.getString(R.string.dlg_cancel);
                this.dialog.showTwoButtonMessageDialog(this.activity, str, string3, string, string2, this);
                return;
            case 2:
                if (this.activity != null) {
                    // The progress dialog opened in continuePrint is closed before the status
                    // appears.
                    this.activity.dismissProgressDialog();
                }
                if (this.printSucceeded) {
                    str = this.activity.getString(R.string.print_page_success, new Object[]{printerId});
                    this.printSucceeded = false;
                } else {
                    str = this.activity.getString(R.string.print_page_failure, new Object[]{printerId});
                }
                string2 = this.activity.getString(R.string.dlg_print_page_status_title);
                string = this.activity.getString(R.string.ok);
                this.dialog.showTitledMessageDialog(this.activity, str, string2, string, this);
                return;
            default:
                return;
        }
    }

    public void continuePrint() {
        switch (mode) {
            case 1:
                // If the network dropped since the click, nothing is started and no error is
                // shown.
                if (Main.isNetworkAvailable()) {
                    if (this.activity != null) {
                        this.activity.showProgressDialog();
                    }
                    startPrint();
                    return;
                }
                return;
            case 2:
                // OK on the status dialog leaves the print manager.
                if (this.activity != null) {
                    this.activity.closePrintManager();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void showNetworkError() {
        // Shown unless the activity is already finishing; it cannot be cancelled or closed by
        // touching outside, only by its OK button.
        if (this.activity == null || !this.activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, 4);
            String string = this.activity.getString(R.string.msg_network_unavailable);
            builder.setTitle(this.activity.getString(R.string.networkErrorTitle));
            builder.setMessage(string);
            builder.setPositiveButton(android.R.string.ok, new PrintDismissListener(this)).setCancelable(false);
            AlertDialog create = builder.create();
            create.setCanceledOnTouchOutside(false);
            create.show();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The network is checked here and again in continuePrint, when the print is confirmed.
        if (Main.isNetworkAvailable()) {
            this.selectedPosition = position;
            mode = 1;
            showPrintDialog();
            return;
        }
        showNetworkError();
    }
}
