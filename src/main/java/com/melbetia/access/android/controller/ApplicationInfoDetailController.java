package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.fragmenttest.ApplicationInfoDetailFragment;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.utils.AppLogger;

/**
 * This class intercepts user events on the buttons of the application info
 * detail screen.
 *
 */
public class ApplicationInfoDetailController implements View.OnClickListener,
		EventHandler, OnIndexChangedListener {

	private int pendingAction = 1000;

	/*
	 * Interface to components
	 */
	private ApplicationInfoDetailFragment fragment = null;

	/*
	 * Notification chains
	 */
	private HandlerChain notifier;

	/**
	 * CONSTRUCTOR, Constructs a new controller and registers all relevant event
	 * handlers.
	 *
	 * @param applicationInfoDetailFragment
	 *            the element being controlled
	 */
	public ApplicationInfoDetailController(
			ApplicationInfoDetailFragment applicationInfoDetailFragment) {
		// Set the Application Info Detail Fragment we're controlling
		this.fragment = applicationInfoDetailFragment;

		// Register for context wide Application info Detail events.
		registerListeners();
	}

	private void removeFragment() {
		switch (pendingAction) {
		case 1000:
			fragment
					.getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.remove(fragment)
					.commit();
			break;
		}
	}

	/**
	 * Handle environment events.
	 *
	 * @param event
	 *            the event being handled
	 * @param data
	 *            the data associated with the event
	 * @return the result code for the notification chain
	 */
	@Override
	public int handle(int event, Object data) {
		switch (event) {
		case 42:

			fragment.closeScreen();

			return 2;
		}
		return 3;
	}

	public void unregisterListeners() {
		if (notifier != null) {
			// remove itself from the handlers
			ChainRegistry.getChain(8)
					.removeHandler(this);

		}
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
			removeFragment();
			break;
		}
	}

	/**
	 * Register for environment wide events.
	 */
	public void registerListeners() {
		notifier = ChainRegistry.getChain(8);
		notifier.addHandler(this,
				1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.uninstallBttn:
			// uninstalling this app
			fragment.whitelistApp();
			fragment.scanApp();
			break;

		case R.id.okButton:
		case R.id.okBttn:
			// only scan
			fragment.scanApp();
			break;

		default:
			// Do nothing
		}
	}
}
