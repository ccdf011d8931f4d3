package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.melbetia.access.android.fragmenttest.AppManagerFragment;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.OnIndexChangedListener;

/**
 * This class is responsible for the user interaction with the App Scan screen
 *
 */
public class AppManagerController implements View.OnClickListener,
		AdapterView.OnItemClickListener, EventHandler, OnIndexChangedListener {

	/*
	 * Interface to components
	 */
	private AppManagerFragment fragment = null;

	/*
	 * Notification chains
	 */
	private HandlerChain notifier;

	/**
	 * Public constructor
	 *
	 * @param appManagerFragment
	 *            the fragment being controlled
	 */
	public AppManagerController(AppManagerFragment appManagerFragment) {
		// Set the current view
		this.fragment = appManagerFragment;

		// Register for context wide events
		registerListeners();
	}

	/**
	 * Handle functional application events.
	 *
	 * @param event
	 *            the event
	 * @param data
	 *            the data associated with the event
	 * @return the result code for the notification chain
	 */
	@Override
	public int handle(int event, Object data) {
		int retCode = 2;

		switch (event) {
		case 42:
			fragment.closeScreen();
			break;

		case 71:
			fragment.refreshApps();
			break;


		default:
			retCode = 3;
			break;
		}
		return retCode;
	}

	/**
	 * Sets up the event handlers for this controller. This includes UI events
	 * and data events.
	 */
	public void registerListeners() {
		notifier = ChainRegistry
				.getChain(14);
		notifier.addHandler(this,
				1000);

		notifier = ChainRegistry.getChain(8);
		notifier.addHandler(this,
				1000);
	}

	public void unregisterListeners() {
		if (notifier != null) {
			// remove itself from the handlers
			ChainRegistry.getChain(8)
					.removeHandler(this);
			ChainRegistry.getChain(14).removeHandler(this);
		}
	}

	/**
	 * This method handles the dialog events that this controller is responsible
	 * for.
	 */
	@Override
	public void onIndexChanged(int which) {
		switch (which) {

		case DialogInterface.BUTTON_POSITIVE:
			// begin in the background
			AppCatalogManager.getInstance().startRemediationCheck();
			break;

		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Handles application selection
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {

	}
}
