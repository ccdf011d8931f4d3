package com.melbetia.access.android.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.VPNDetailActivity;
import com.melbetia.access.android.mdm.MarbleVPNConnectivityChangeService;

import java.util.Base64;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Device;
import standin.vpn.VpnAppStandIn;

/** The VPN app (certificate mode): connect and disconnect from the VPN screen's Start button. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setVpn("ironkey", "cert", "", "vpn.example.test");
    }

    @Test
    public void startConnectsWithTheVpnCertificateAndStopsAgain() throws Exception {
        VpnAppStandIn vpnApp = VpnAppStandIn.install(RuntimeEnvironment.getApplication());
        TestHost.signIn("ann@example.com", "Secret#123");
        VPNDetailActivity screen = Robolectric.buildActivity(VPNDetailActivity.class,
                new Intent().putExtra("item_id", "3")).setup().get();
        TextView subheading = screen.findViewById(R.id.tvSubheading);
        TextView status = screen.findViewById(R.id.tvVPNStatus);
        TextView start = screen.findViewById(R.id.Start);
        assertEquals(screen.getString(R.string.vpn_secure_not_connected_text), subheading.getText().toString());

        start.performClick();
        assertTrue(TestHost.waitFor(() -> Main.vpnConnected, 20000));
        // The profile decrypted from the asset holds the certificate and key of the op62 p12.
        String profile = vpnApp.profiles.get(0);
        Device device = TestHost.server.device(TestHost.server.lastParams("generate_certificates").get("cn"));
        assertArrayEquals(device.vpnCertificate.getEncoded(), Base64.getMimeDecoder().decode(PolicyStore.getCbrowserCert()));
        assertTrue(profile.startsWith("client") && profile.contains(PolicyStore.getCbrowserCert())
                && profile.contains(PolicyStore.getCbrowserKey()) && profile.contains("remote  vpn.example.test"));
        assertEquals("CONNECTED", PolicyStore.getVpnStatus());
        assertEquals(screen.getString(R.string.vpn_secure_connected_text), subheading.getText().toString());
        assertEquals(screen.getString(R.string.tvVPNStatusConnected), status.getText().toString());
        assertEquals(screen.getString(R.string.disconnect), start.getText().toString());
        // The change is reported to the server (report 4, op54).
        TestHost.runStartedService(MarbleVPNConnectivityChangeService.class, 20000);
        assertTrue(TestHost.waitFor(() -> device.events.stream().anyMatch(e -> "CONNECTED".equals(e.get("vpn_status"))
                && "vpn.example.test".equals(e.get("vpn_server_ip"))), 5000));

        start.performClick();
        assertTrue(TestHost.waitFor(() -> !Main.vpnConnected, 20000));
        assertEquals("stopVpn", vpnApp.calls.get(vpnApp.calls.size() - 1));
        assertEquals("DISCONNECTED", PolicyStore.getVpnStatus());
        assertEquals(screen.getString(R.string.vpn_secure_not_connected_text), subheading.getText().toString());
        assertEquals(screen.getString(R.string.tvVPNStatusDisconnected), status.getText().toString());
    }
}
