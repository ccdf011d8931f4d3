/*
 * Backs a printer list view with the list the shared PrintService returns, showing each entry's
 * name and id in a printer_list_items row. reload only swaps the list and does not notify the
 * view, so later reloads are followed by notifyDataSetChanged, as RefreshPrinterListTask does.
 * getCount and getView read the printers field, not the ArrayAdapter's own storage.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.printing.PrintService;

import java.util.List;

import printer.client.api.model.PrintJob;

/**
 * Adapter class for Printer List View
 */
public class PrinterListAdapter extends ArrayAdapter {
    private Activity activity;
    private PrintService printService;
    /**
     * getCount treats a null list as zero rows.
     */
    List printers = null;

    public PrinterListAdapter(Activity ctx, int resource) {
        super(ctx, resource);
        activity = ctx;
        printService = PrintService.getInstance();
        reload();
    }

    public void reload() {
        printers = printService.getPrinters();
    }

    @Override
    public int getCount() {
        return printers == null ? 0 : printers.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        final PrintJob printerInfo = (PrintJob) printers.get(position);

        // Only new rows are inflated and given a holder; recycled rows reuse the holder on their
        // tag.
        if (convertView == null) {

            vi = activity.getLayoutInflater().inflate(R.layout.printer_list_items, null);

            PrinterViewHolder holder = new PrinterViewHolder();

            holder.printerName = (TextView) vi.findViewById(R.id.lbl_printer);
            holder.printerId = (TextView) vi.findViewById(R.id.lbl_printer_id);

            vi.setTag(holder);
        }

        PrinterViewHolder holder = (PrinterViewHolder) vi.getTag();
        holder.printerName.setText(printerInfo.getName());
        holder.printerId.setText(printerInfo.getId());

        return vi;
    }

    class PrinterViewHolder {
        TextView printerName;
        TextView printerId;
    }


}
