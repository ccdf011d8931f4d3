/*
 * Bridges posted messages to the OS detail fragment. Message 42 closes the fragment, and message
 * 1005 refreshes its security status from PolicyStore. Every other message returns 3. The
 * constructor subscribes right away, so the owner must call unregisterObservers to detach it.
 */
package com.melbetia.access.android.controller;

import android.view.View;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.OSDetailFragment;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;

/**
 * Presenter for OSDetailFragment, listening on chains 8, 19 and 1002. Clicks are ignored.
 */
public class OsDetailPresenter implements View.OnClickListener, EventHandler {
    private HandlerChain subscription;
    private OSDetailFragment fragment = null;

    public OsDetailPresenter(OSDetailFragment fragment) {
        this.fragment = fragment;
        registerObservers();
    }

    @Override
    public int handle(int message, Object obj) {
        switch (message) {
            case 42:
                this.fragment.closeDetail();
                return 2;
            case 1005:
                boolean isVpnAccess = PolicyStore.isVpnAccess();
                boolean isActiveSyncAccessRevoked = PolicyStore.isActiveSyncAccessRevoked();
                boolean isRecommendedAppsAccessRevoked = PolicyStore.isRecommendedAppsAccessRevoked();
                String vpnRevocationReason = PolicyStore.getVpnRevocationReason();
                // The flag is true when any of the three is set; for example VPN false, ActiveSync
                // revoked true and apps false gives true.
                this.fragment.setSecurityStatus(vpnRevocationReason, isVpnAccess || isActiveSyncAccessRevoked || isRecommendedAppsAccessRevoked);
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public void onClick(View v) {
    }

    public void unregisterObservers() {
        this.subscription = ChainRegistry.getChain(8);
        this.subscription.removeHandler(this);
        this.subscription = ChainRegistry.getChain(19);
        this.subscription.removeHandler(this);
        this.subscription = ChainRegistry.getChain(1002);
        this.subscription.removeHandler(this);
        // Left null after detaching; registerObservers sets it again.
        this.subscription = null;
    }

    public void registerObservers() {
        this.subscription = ChainRegistry.getChain(8);
        this.subscription.addHandler(this, 1000);
        this.subscription = ChainRegistry.getChain(19);
        this.subscription.addHandler(this, 1000);
        this.subscription = ChainRegistry.getChain(1002);
        this.subscription.addHandler(this, 1000);
    }
}
