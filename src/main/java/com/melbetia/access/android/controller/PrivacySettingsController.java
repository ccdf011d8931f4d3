/*
 * Receives the privacy settings tab's UI callbacks. Row clicks in the browser, cookies and close
 * lists are logged with their position and checked state. Click and dialog callbacks have only a
 * default branch, so they change no state. The tab reference is stored but not read by any of the
 * handlers shown.
 */
package com.melbetia.access.android.controller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrSettingsPrivacyTab;
import com.melbetia.access.android.utils.AppLogger;

public class PrivacySettingsController implements View.OnClickListener, AdapterView.OnItemClickListener,
        OnIndexChangedListener {

    private ScrSettingsPrivacyTab privacyTab = null;

    public PrivacySettingsController(ScrSettingsPrivacyTab tab) {

        this.privacyTab = tab;

    }

    public void onSettingsAction() {

    }

    /**
     * Every index reaches the default branch.
     */
    @Override
    public void onIndexChanged(int index) {
        switch (index) {

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Every view id reaches the default branch, so clicks are accepted but change nothing.
        switch (v.getId()) {
            default:
                // Do nothing
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        AppLogger.logInfo("sett", "list click view id: " + parent.getId());
        // Every row in the three lists is assumed to be a CheckedTextView; any other row view
        // throws ClassCastException here.
        CheckedTextView ctv = (CheckedTextView) view;

        // The lists are told apart by the parent's view id. Clicks from any other list only get
        // the generic log line above.
        switch (parent.getId()) {
            case R.id.browserSettingsList:
                // The logged number is the position plus one. For example, tapping the second
                // browser row gives position 1 and logs "browser settings 2" with that row's
                // checked state.
                switch (position) {
                    case 0:
                        AppLogger.logInfo("sett", "browser settings 1 clicked: checked state:  " + ctv.isChecked());
                        break;
                    case 1:
                        AppLogger.logInfo("sett", "browser settings 2 clicked: checked state:  " + ctv.isChecked());
                        break;
                    case 2:
                        AppLogger.logInfo("sett", "browser settings 3 clicked: checked state:  " + ctv.isChecked());
                        break;
                }
                break;

            case R.id.cookiesSettingsList:
                // Same mapping as the browser list; positions beyond 2 fall out of the switch with
                // no specific log.
                switch (position) {
                    case 0:
                        AppLogger.logInfo("sett", "cookies settings 1 clicked: checked state:  " + ctv.isChecked());
                        break;
                    case 1:
                        AppLogger.logInfo("sett", "cookies settings 2 clicked: checked state:  " + ctv.isChecked());
                        break;
                    case 2:
                        AppLogger.logInfo("sett", "cookies settings 3 clicked: checked state:  " + ctv.isChecked());
                        break;
                }
                break;

            case R.id.closeSettingsList:
                // Positions 0 to 2 are logged as close settings 1 to 3.
                switch (position) {
                    case 0:
                        AppLogger.logInfo("sett", "close settings 1 clicked: checked state:  " + ctv.isChecked());
                        break;
                    case 1:
                        AppLogger.logInfo("sett", "close settings 2 clicked: checked state:  " + ctv.isChecked());
                        break;
                    case 2:
                        AppLogger.logInfo("sett", "close settings 3 clicked: checked state:  " + ctv.isChecked());
                        break;
                }
                break;

        }
    }

}
