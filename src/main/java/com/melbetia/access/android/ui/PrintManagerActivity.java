/*
 * Lets the user pick a printer for a file handed in by an Intent. onCreate wraps the launching
 * Intent in a PrintJob, fills the list through PrinterListAdapter and registers a PrintController,
 * which holds the job, as the item-click listener. onResume posts a RefreshPrinterListTask each
 * time the screen returns. The progress dialog and close methods are public for callers outside
 * the activity, and both closing and onDestroy unregister the controller's observers.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.PrintController;

import java.io.File;

public class PrintManagerActivity extends Activity {

	public class PrintJob {

		public PrintJob() {
			// Reads the enclosing activity's launching Intent, so a PrintJob must be built once
			// the activity has one, as in onCreate. Without extras, title stays null.
			intent = getIntent();
			if (intent != null) {
				Bundle fileData = intent.getExtras();
				if (fileData != null) {
					title = fileData.getString("TITLE");
				} else {
					Log.e("PARAM", "NULL");
				}
			} else {
				Log.e("Intent", "NULL");
			}
		}

		public String getMimeType() {
			// The MIME type is the Intent's own type, not derived from the file.
			String result = intent.getType();
			return result;
		}

		/**
		 * This method will return the file from the intent data.
		 * 
		 * @return file Generated File
		 * 
		 */
		public File getFile() {
			Uri dataUri = intent.getData();
			// Only the path part of the data Uri is used; scheme and authority are dropped.
			File file = new File(dataUri.getPath());
			return file;
		}

		String title;
		private String encoding = "base64";
		public Intent intent;
	}

	private PrintJob printJob;
	PrinterListAdapter printerAdapter;
	private TextView emptyView;
	private PrintController printerClickListener;

	private Dialog progressDialog;
	ListView printerList;

	/**
	 * This method notifies the PrinterAdapter class to load the printers.
	 * 
	 */
	public void loadPrinters() {
		// runOnUiThread runs the task at once when already on the UI thread, as it is from
		// onResume.
		this.runOnUiThread(new RefreshPrinterListTask(this));
	}

	/**
	 * This method displays the progress dialog.
	 * 
	 */
	public void showProgressDialog() {
		String progressText = getString(R.string.printProgressText);
		// Each call builds a new dialog and the field keeps only the latest one. It is not
		// cancelable, so only dismissProgressDialog closes it.
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.progress_dialog);
		TextView tv = (TextView) progressDialog
				.findViewById(R.id.progresstext);
		tv.setText(progressText);
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	/**
	 * This method dismiss the progress dialog.
	 * 
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	/**
	 * This method is used to close the PrintManager activity.
	 * 
	 */
	public void closePrintManager() {
		// Nulling the controller keeps onDestroy from unregistering it a second time after this
		// close.
		if (printerClickListener != null) {
			printerClickListener.unregisterObservers();
			printerClickListener = null;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.print_manager_list);
		new HomeScreen(this, 2);
		printJob = new PrintJob();
		printerList = (ListView) findViewById(R.id.printer_list);
		emptyView = (TextView) findViewById(R.id.empty_list_view);
		// The empty view shows whenever the adapter has no printers.
		printerList.setEmptyView(emptyView);
		printerAdapter = new PrinterListAdapter(this, R.layout.printer_list_items);
		printerList.setAdapter(printerAdapter);
		printerClickListener = new PrintController(this, printJob);
		printerList.setOnItemClickListener(printerClickListener);
		Main.setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		if (printerClickListener != null) {
			printerClickListener.unregisterObservers();
			printerClickListener = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The printer list is refreshed on every resume, not only on first creation.
		loadPrinters();
		super.onResume();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		Main.rescheduleAutolock(this);
		Log.i("autolock", "User interaction to " + this.toString());
	}

}
