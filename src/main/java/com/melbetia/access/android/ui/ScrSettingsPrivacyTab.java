/*
 * Tab with three choice lists whose clicks all go to a PrivacySettingsController. onCreate reads
 * the tab number from the ScrSettingsGeneral extra, creates the controller and queues message 100
 * carrying that number to SettingsPrivacyHandler. showPrivacyLayout sets the layout and then
 * builds the lists.
 */
package com.melbetia.access.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.PrivacySettingsController;

import java.util.ArrayList;

public class ScrSettingsPrivacyTab extends MarbleBaseActivity {
    private PrivacySettingsController controller;
    public int tabIndex;
    private Message message = null;
    private ListView browserList = null;
    private ListView closeList = null;
    private ListView cookiesList = null;

    /**
     * Labels are appended in the order used in setupLists, so a click position of 0, 1 or 2 maps
     * to the first, second or third label added.
     */
    private ArrayList browserItems = new ArrayList();
    private ArrayList closeItems = new ArrayList();
    private ArrayList cookieItems = new ArrayList();

    private void setupLists() {
        // get the Browser privacy listview

        browserList = (ListView) findViewById(R.id.browserSettingsList);
        browserItems.add(getString(R.string.website_not_track_text));
        browserItems.add(getString(R.string.remember_history_text));
        browserItems.add(getString(R.string.save_password_text));
        browserList.setAdapter(new ArrayAdapter(this, R.layout.settings_list_item_checked, browserItems));
        // Multiple choice lets each row be checked independently, as in the second list.
        browserList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        browserList.setOnItemClickListener(controller);

        // get the Close List
        closeList = (ListView) findViewById(R.id.closeSettingsList);
        closeItems.add(getString(R.string.clear_history_text));
        closeItems.add(getString(R.string.cookies_text));
        closeItems.add(getString(R.string.other_data_text));
        closeList.setAdapter(new ArrayAdapter(this, R.layout.settings_list_item_checked, closeItems));
        closeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        closeList.setOnItemClickListener(controller);

        // get the Cookies List
        cookiesList = (ListView) findViewById(R.id.cookiesSettingsList);
        cookieItems.add(getString(R.string.everywhere_text));
        cookieItems.add(getString(R.string.sites_visit_text));
        cookieItems.add(getString(R.string.nowhere_text));
        cookiesList.setAdapter(new ArrayAdapter(this, R.layout.settings_list_item_radio, cookieItems));
        // Single choice checks one row at a time, matching the radio row layout.
        cookiesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        cookiesList.setOnItemClickListener(controller);
    }


    public Handler handler = new SettingsPrivacyHandler(this);

    public void requestTab(int tabIndex) {
        this.message = Message.obtain(handler, 0);
        this.message.what = 100;
        // arg1 carries the tab number to the handler.
        this.message.arg1 = tabIndex;
        this.message.sendToTarget();
    }

    public void showPrivacyLayout(int tabId) {
        setContentView(R.layout.settings_privacy_tab);
        setupLists();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 1 when the extra is missing.
        tabIndex = getIntent().getIntExtra(ScrSettingsGeneral.tabIndexKey, 1);
        // Created before requestTab so it exists when setupLists wires it as the click listener.
        controller = new PrivacySettingsController(this);
        requestTab(tabIndex);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first triggers the controller's settings action and then still gets default
                // handling below.
                controller.onSettingsAction();
                break;
            case KeyEvent.KEYCODE_MENU:
		// A long press of menu is consumed; a short press falls through to default handling.
		if (event.isLongPress()) {
		    return true;
		}
            
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }
}
