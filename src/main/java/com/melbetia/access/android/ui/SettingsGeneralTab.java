/*
 * Shows the general settings tab as a multiple-choice list of three options plus a terms link, and
 * GeneralSettingsController handles clicks on both. onCreate reads the tab index from the intent,
 * creates the controller, and queues code 100 with that index for SettingsGeneralTabHandler. The
 * layout is built only when showSettingsLayout runs.
 */
package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.GeneralSettingsController;

import java.util.ArrayList;

public class SettingsGeneralTab extends MarbleBaseActivity {

	private Message pendingMessage = null;
	private ListView optionList = null;
	private ArrayList optionLabels = new ArrayList();
	private GeneralSettingsController settingsController;
	private ArialTextView termsLinkView = null;
	public Handler handler;
	/**
	 * Tab index taken from the intent extra under ScrSettingsGeneral.tabIndexKey; it is 1 when the
	 * extra is absent.
	 */
	public int settingsTab;

	public SettingsGeneralTab() {
		handler = new SettingsGeneralTabHandler(this);
	}

	/**
	 * Needs settingsController to exist, since it becomes the item and link listener; onCreate
	 * creates it before queuing the message.
	 */
	private void setupList() {
		optionList = (ListView) findViewById(R.id.settingsGeneralList);
		optionLabels.add(getString(R.string.general_list_browsing_text));
		optionLabels.add(getString(R.string.general_list_popup_text));
		optionLabels.add(getString(R.string.general_list_javascript_text));
		optionList.setAdapter(new ArrayAdapter(this,
				R.layout.settings_list_item_checked, optionLabels));
		// Multiple-choice mode lets each of the three options be checked on its own.
		optionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		optionList.setOnItemClickListener(settingsController);

		termsLinkView = (ArialTextView) findViewById(R.id.tncLink);
		termsLinkView.setOnClickListener(settingsController);
	}

	public void openEula() {
		Intent i = new Intent(this,ScrEula.class);					
		i.putExtra("accept", 1);							
		this.startActivity(i);
	}

	public void sendSettingsMessage(int tabIndex) {
		pendingMessage = Message.obtain(handler, 0);
		pendingMessage.what = 100;
		pendingMessage.arg1 = tabIndex;
		pendingMessage.sendToTarget();
	}

	/**
	 * tabId is not used, so any value builds the same layout and list.
	 */
	public void showSettingsLayout(int tabId) {

		

		setContentView(R.layout.settings_general_tab);

		setupList();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent receivingIntent = getIntent();
		settingsTab = receivingIntent.getIntExtra(
				ScrSettingsGeneral.tabIndexKey, 1);

		settingsController = new GeneralSettingsController(this);
		sendSettingsMessage(settingsTab);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		
		// Back runs the controller's onTncClicked and then still falls through to super.
		case KeyEvent.KEYCODE_BACK:
			settingsController.onTncClicked();
			break;

		case KeyEvent.KEYCODE_MENU:
			
			// A long press of menu is consumed here; a short press goes on to super.
			if (event.isLongPress()) {
				return true;
			}
			break;

		}

		return super.onKeyDown(keyCode, event);

	}
}
