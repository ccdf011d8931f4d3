package com.melbetia.access.android.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.VPNDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.vpn.VpnAppStandIn;

/** The push revoking VPN access: op77 reason, notification, VPN stopped, Start refused. */
@RunWith(RobolectricTestRunner.class)
public class VpnRevocationTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setVpn("ironkey", "cert", "", "vpn.example.test");
        TestHost.server.addRevokeReason("Device not compliant");
        TestHost.server.addRevokeReason("Old OS");
    }

    @Test
    public void revokedPushStoresTheReasonNotifiesAndDisconnects() {
        VpnAppStandIn vpnApp = VpnAppStandIn.install(RuntimeEnvironment.getApplication());
        TestHost.activate();
        VPNDetailActivity screen = Robolectric.buildActivity(VPNDetailActivity.class,
                new Intent().putExtra("item_id", "3")).setup().get();
        screen.findViewById(R.id.Start).performClick();
        assertTrue(TestHost.waitFor(() -> Main.vpnConnected, 20000));

        TestHost.push("action", "device_vpn_access_revoked");
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> shadowOf(notifications).getNotification(1005) != null, 20000));
        assertEquals("Device not compliant\nOld OS", PolicyStore.getVpnRevocationReason());
        assertTrue(PolicyStore.isVpnAccess());
        assertEquals("stopVpn", vpnApp.calls.get(vpnApp.calls.size() - 1));
        assertTrue(!Main.vpnConnected && "DISCONNECTED".equals(PolicyStore.getVpnStatus()));

        screen.findViewById(R.id.Start).performClick();
        assertEquals(screen.getString(R.string.marble_vpn_revocation_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, vpnApp.profiles.size());
    }
}
