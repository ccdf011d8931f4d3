package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.view.View;

import com.melbetia.access.android.fragmenttest.ApplicationInfoWebviewDetailFragment;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;

/**
 * This class intercepts user events on the application info web view detail
 * screen.
 *
 */
public class WebviewDetailController implements View.OnClickListener, EventHandler,
		OnIndexChangedListener {

	private int pendingAction;

	/*
	 * Interface to components
	 */
	private ApplicationInfoWebviewDetailFragment fragment = null;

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
	public WebviewDetailController(
			ApplicationInfoWebviewDetailFragment applicationInfoDetailFragment) {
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

	public void refreshInBackground() {
		if(fragment.getActivity() != null){
			fragment.showProgressDialog();
		}
		
		RefreshThread t = new RefreshThread(this);
		t.start();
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

		case 79:
			Operation requestItem = (Operation) data;
			if (fragment.getActivity() != null) {
				fragment.dismissProgress();
			}
			if (requestItem.getProgress() == 1) {
				fragment.sendRefreshMessage();
			} else {
				if (fragment.getActivity() != null) {
					// present dialog
					UiUtils.handleOperation(
							requestItem,
							fragment.getActivity(),
							new ActionDialogListener(
									1001,
									requestItem));
				}
			}
			break;

		}
		return 3;
	}

	public void unregisterListeners() {
		if (notifier != null) {
			// remove itself from the handlers
			ChainRegistry.getChain(8)
					.removeHandler(this);
			ChainRegistry.getChain(3)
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

		notifier = ChainRegistry.getChain(3);
		notifier.addHandler(this,
				1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {


		default:
			// Do nothing
		}
	}

	/**
	 * Action dialog passes this value back to controller.
	 *
	 */
	class ActionDialogListener implements OnIndexChangedListener {

		private Operation item;
		private int itemType;
		private int itemStatus;
		private int action;

		/**
		 * CONSTRUCTOR
		 */
		public ActionDialogListener(int action, Operation item) {
			this.item = item;
			itemType = item.getResultCode();
			itemStatus = item.getProgress();
			this.action = action;
		}

		/**
		 * Perform the pending action accept from dialog
		 */
		private void performAction() {
			switch (action) {
			case 1001:
				fragment.openMalwareDetail();

				// close screen in single pane mode
				if (!SecurityListActivity.isTwoPane) {
					fragment.closeScreen();
				}

				break;
			}
		}

		/**
		 * Hands the provided operation to the UI utilities.
		 *
		 * @param item
		 *            the operation
		 */
		private void cancelItem(Operation item) {
			UiUtils.startOperation(item);
		}

		/**
		 * This method handles the dialog events that this controller is
		 * responsible for.
		 *
		 * @param which
		 *            the button id
		 */
		@Override
		public void onIndexChanged(int which) {

			AppLogger.logInfo("Dialog",
					"dialog on click listneer controller with " + which
							+ " action " + action);
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// perform pending operation
				performAction();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				cancelItem(item);
				break;
			}
		}

	}
}
