package com.melbetia.access.android.controller;

import android.content.DialogInterface;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.ActivationListActivity;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.utils.AppLogger;

public class ActivationListController implements EventHandler,
		OnIndexChangedListener {

	/*
	 * Interface to components
	 */
	private ActivationListActivity activity = null;

	/*
	 * Notification chains
	 */
	private HandlerChain notifier;

	private int pendingAction;

	public ActivationListController(ActivationListActivity activity) {
		this.activity = activity;
		registerListeners();
	}

	/**
	 * Performs the action confirmed in the dialog.
	 */
	private void onExitConfirmed() {
		switch (pendingAction) {
		case 1000:
			activity.finish();
			Main.shutdownServices(activity);
			Main.postToChain(42, null, 8);
			break;
		}
	}

	/**
	 * Handle application environment events.
	 *
	 * @param event
	 *            the event
	 * @param data
	 *            the data associated with the event
	 * @return the result code for the notification chain
	 */
	@Override
	public int handle(int event, Object data) {
		int retCode = -1;

		switch (event) {

		case 42:
			activity.finish();
			break;

		case 28:
			activity.sendStartMessage();
			retCode = 2;
			break;

		default:
			retCode = 3;
			break;
		}

		return retCode;
	}

	public void registerExitListener() {
		// Remove ActivationListActivity from interested observers in exit
		// and event chains.
		ChainRegistry.getChain(3)
				.removeHandler(this);
		ChainRegistry.getChain(8)
				.removeHandler(this);
	}

	/**
	 * This method handles the dialog events that this controller is responsible
	 * for.
	 */
	@Override
	public void onIndexChanged(int which) {

		AppLogger.logInfo("Dialog", "dialog on click listneer controller with "
				+ which + " action " + pendingAction);

		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			onExitConfirmed();
			break;
		}
	}

	public void showExitDialog() {
		// set our pending action
		pendingAction = 1000;
		// Ask the user to confirm the exit.
		final String title = activity.getString(R.string.dlg_exit_title);

		final String dialogMessage = activity
				.getString(R.string.dlg_autolock_exit_msg);

		final String exitLabel = activity.getString(R.string.dlg_exit_btn);

		final String cancelLabel = activity.getString(R.string.dlg_cancel);

		DialogManager.getInstance().showTwoButtonMessageDialog(activity,
				dialogMessage, title, exitLabel, cancelLabel, this);

	}

	/**
	 * Register view environment event listeners
	 **/
	public void registerListeners() {
		// register for exit events
		notifier = ChainRegistry
				.getChain(3);
		notifier.addHandler(this,
				1000);

		notifier = ChainRegistry.getChain(8);
		notifier.addHandler(this,
				1000);
	}
}
