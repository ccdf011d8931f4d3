/*
 * Shows the details of one VPN item and keeps the VPN connection side active while visible.
 * onCreate passes the launching intent's "item_id" extra to a new VPNDetailFragment. onResume
 * picks an action from the configured VPN type, and onUserInteraction calls
 * Main.rescheduleAutolock on every touch or key event.
 */
package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.vpn.OpenVpnController;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.utils.AppLogger;

public class VPNDetailActivity extends MarbleBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_security_detail);
        // Built for its constructor's effects only; the reference is never read again.
        @SuppressWarnings("unused")
        HomeScreen homeScreen = new HomeScreen(this, 1);

        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // getStringExtra yields null when the intent carries no "item_id", and that null is
            // passed on.
            arguments.putString("item_id", getIntent()
                    .getStringExtra("item_id"));
            VPNDetailFragment fragment = new VPNDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_detail, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Types compare case-insensitively; "cisco" and "cisco_ssl" both update the heartbeat,
        // "ironkey" starts the VPN, and any other type does nothing. getVpnType must not return
        // null here.
        if (VpnConfig.getInstance().getVpnType()
                .equalsIgnoreCase("cisco")) {
            PolicyStore
                    .updateVpnHeartbeat();
        } else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {
            PolicyStore
                    .updateVpnHeartbeat();
        } else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
            OpenVpnController.getInstance().startVpn();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Android calls this before dispatching each touch, key or trackball event, so any
        // interaction reaches the autolock scheduler.
        Main.rescheduleAutolock(this);
        AppLogger.logDebug("autolock",
                "User interaction to " + toString());
    }
}
