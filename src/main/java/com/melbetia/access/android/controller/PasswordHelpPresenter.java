/*
 * Closes the password help screen when message 42 arrives on chain 8, which the constructor
 * subscribes to at once; any other message is skipped with 3.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.ScrPasswordHelp;

public class PasswordHelpPresenter implements EventHandler {
    private HandlerChain subscription = null;
    private ScrPasswordHelp activity = null;

    public PasswordHelpPresenter(ScrPasswordHelp activity) {
        this.activity = activity;
        registerObservers();
    }

    @Override
    public int handle(int message, Object obj) {
        switch (message) {
            case 42:
                this.activity.finish();
                return -1;
            default:
                return 3;
        }
    }

    public void unregisterObservers() {
        // Leaves only chain 8, the one chain registerObservers joins.
        ChainRegistry.getChain(8).removeHandler(this);
    }

    public void registerObservers() {
        this.subscription = ChainRegistry.getChain(8);
        this.subscription.addHandler(this, 1000);
    }
}
