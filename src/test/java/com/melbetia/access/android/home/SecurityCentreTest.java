package com.melbetia.access.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.fragmenttest.OSDetailActivity;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.fragmenttest.VPNDetailActivity;
import com.melbetia.access.android.ui.BrowserActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The security centre on a clean phone with its VPN set up and connected, and the browser tile's risk gate (op64). */
@RunWith(RobolectricTestRunner.class)
public class SecurityCentreTest {

    private SecurityListActivity home;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setVpn("cisco", "certificate", null, "10.0.0.1");
    }

    @Before
    public void openHome() {
        Screens.activateOnce();
        TestHost.server.setRiskThresholds(50, 100);
        Main.vpnConnected = true;
        home = Robolectric.buildActivity(SecurityListActivity.class).setup().get();
    }

    @Test
    public void aCleanDeviceWithTheVpnConnectedIsSecureAndRowsOpenTheirDetails() {
        ListView list = home.findViewById(R.id.dashboardList);
        assertEquals("Device is not rooted correct", Screens.row(list, 1));
        assertEquals("VPN connected correct", Screens.row(list, 2));
        assertEquals("Your device is secure correct", Screens.row(list, 0));

        shadowOf(list).performItemClick(1);
        assertTrue(Screens.starts(OSDetailActivity.class));
        shadowOf(list).performItemClick(2);
        assertTrue(Screens.starts(VPNDetailActivity.class));
    }

    @Test
    public void theBrowserTileOpensOnAllowAsksOnWarnAndRefusesOnDeny() {
        home.findViewById(R.id.relB).performClick();
        assertTrue(Screens.starts(BrowserActivity.class));

        TestHost.server.setRiskThresholds(0, 1000);
        home.findViewById(R.id.relB).performClick();
        AlertDialog warn = Screens.alert("Secure Browser: Security Warning");
        warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.starts(BrowserActivity.class));

        TestHost.server.setRiskThresholds(0, 0);
        home.findViewById(R.id.relB).performClick();
        AlertDialog deny = Screens.alert("Secure Browser: Access Denied");
        assertEquals(0, deny.getButton(AlertDialog.BUTTON_NEGATIVE).getText().length());
        deny.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(TestHost.nextStarted());
    }

    @Test
    public void aFailedRiskCheckShowsTheErrorAndTryAgainRunsTheGateAgain() {
        TestHost.server.setRiskThresholds(0, 1000);
        home.findViewById(R.id.relB).performClick();
        Screens.alert("Secure Browser: Security Warning").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(TestHost.nextStarted());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        home.findViewById(R.id.relB).performClick();
        AlertDialog error = Screens.alert("Network Error");
        shadowOf(cm).setActiveNetworkInfo(network);
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.alert("Secure Browser: Security Warning");
    }
}
