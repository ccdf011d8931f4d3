/*
 * Connects a help detail fragment to notification chain 8. When notification 42 arrives, it asks
 * the fragment to close its detail view and returns -1; any other notification returns 3. The
 * constructor registers the object, and unregister removes it from the same chain. It also
 * receives clicks, but no view id has a case.
 */
package com.melbetia.access.android.controller;

import android.view.View;

import com.melbetia.access.android.fragmenttest.HelpDetailFragment;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;

public class HelpDetailController implements View.OnClickListener, EventHandler {

    private HelpDetailFragment fragment;
    private HandlerChain notificationHandle;

    public HelpDetailController(HelpDetailFragment caller) 
    {
        this.fragment = caller;
        this.register();
    }

    @Override
    public int handle(int notification, Object args)
    {
        // -1 is kept only for notification 42; the default branch sets 3.
        int valid=-1;
        switch (notification)
        {
        case 42:
            this.fragment.closeDetail();
            break;
        default:
            valid = 3;
        break;

        }
        return valid;

    }

    public void unregister()
    {
        ChainRegistry.getChain(8).removeHandler(this);
    }

    public void register()
    {
        this.notificationHandle = ChainRegistry.getChain(8);
        this.notificationHandle.addHandler(this, 1000);
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();

        // Every view id reaches default, so a click has no effect.
        switch (viewId)
        {
        default:
            break;

        }

    }



}
