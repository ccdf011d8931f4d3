/*
 * Handles taps on the EULA screen: the accept button stores acceptance in PolicyStore, opens
 * activation and closes the screen, and taps on any other view are ignored.
 */
package com.melbetia.access.android.controller;

import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ScrEula;

public class EulaClickListener implements View.OnClickListener
{

    private ScrEula activity;

    public EulaClickListener(ScrEula mainActivity)
    {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        switch (viewId)
        {
        case R.id.accept:
            // Acceptance is stored before navigating, so it is already recorded when the
            // activation screen starts.
            PolicyStore.setEulaAccepted(true);
            this.activity.goToActivation();

            this.activity.finish();
            break;
        default:
            break;
        }
    }
}
