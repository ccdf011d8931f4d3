package com.melbetia.access.android.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.fragmenttest.VPNDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The VPN screen with the policy's VPN app not installed. */
@RunWith(RobolectricTestRunner.class)
public class VpnAppMissingTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setVpn("ironkey", "cert", "", "vpn.example.test");
    }

    @Test
    public void withoutTheVpnAppTheScreenOffersConfigureThenTheStore() {
        TestHost.activate();
        VPNDetailActivity screen = Robolectric.buildActivity(VPNDetailActivity.class,
                new Intent().putExtra("item_id", "3")).setup().get();
        assertEquals(screen.getString(R.string.vpn_secure_not_configured_text),
                ((TextView) screen.findViewById(R.id.tvSubheading)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.Start).getVisibility());

        screen.findViewById(R.id.Configure).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.no_openVpnForAndroid_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> false, 200);
        assertEquals("market://details?id=com.melbetia.openvpn.android", TestHost.nextStarted().getDataString());
    }
}
