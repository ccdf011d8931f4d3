/*
 * Turns the general settings tab's UI callbacks into actions. A click on the terms link asks the
 * tab to open the licence agreement. A positive dialog answer is routed to onConfirm. Clicks on
 * rows of the general settings list are logged with their checked state.
 */
package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.SettingsGeneralTab;
import com.melbetia.access.android.utils.AppLogger;

public class GeneralSettingsController implements View.OnClickListener, AdapterView.OnItemClickListener,
        OnIndexChangedListener {

    private SettingsGeneralTab generalTab = null;

    /**
     * The tab is kept for click handling: onClick calls generalTab.openEula(), so the controller
     * must be built with a real tab before the terms link can be clicked.
     */
    public GeneralSettingsController(SettingsGeneralTab tab) {
        this.generalTab = tab;
    }

    public void onTncClicked() {

    }

    private void onConfirm() {

    }

    @Override
    public void onIndexChanged(int index) {
        // Only the positive button leads anywhere; negative, neutral and list indices fall through
        // to default.
        switch (index) {
            case DialogInterface.BUTTON_POSITIVE:
                onConfirm();
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tncLink:
                generalTab.openEula();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLogger.logInfo("sett", "list click view id: " + parent.getId());
        // The cast assumes every row of a list using this listener is a CheckedTextView; any other
        // row view throws ClassCastException.
        CheckedTextView ctv = (CheckedTextView) view;

        // Only the general settings list is matched, and only positions 0 to 2 get a specific log
        // line. Other lists or positions produce just the generic click log above.
        switch (parent.getId()) {
            case R.id.settingsGeneralList:
                switch (position) {
                    case 0:
                        AppLogger.logInfo("sett", "general settings 1 clicked: checked state:  " + ctv.isChecked());
                        break;
                    case 1:
                        AppLogger.logInfo("sett", "general settings 2 clicked: checked state:  " + ctv.isChecked());
                        break;
                    case 2:
                        AppLogger.logInfo("sett", "general settings 3 clicked: checked state:  " + ctv.isChecked());
                        break;
                }
                break;

        }
    }

}
