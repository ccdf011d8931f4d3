package com.melbetia.access.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.fragmenttest.OSDetailFragment;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.fragmenttest.VPNDetailFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The security centre on a rooted tablet (two panes) whose policy denies rooted devices and has no VPN. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class RootedDeviceTest {

    private SecurityListActivity home;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setSetting("jail_broke_device_login_action", "DENY")
                .setElement("enable_risk_score_based_auto_remediation", "0");
    }

    @Before
    public void openHome() {
        ShadowBuild.setTags("test-keys");
        Screens.activateOnce();
        home = Robolectric.buildActivity(SecurityListActivity.class).setup().get();
    }

    @Test
    public void rowsShowTheRootedOsAndMissingVpnAndOpenInTheSidePane() {
        ListView list = home.findViewById(R.id.dashboardList);
        assertEquals("Your device has security problems cross", Screens.row(list, 0));
        assertEquals("Device is rooted cross", Screens.row(list, 1));
        assertEquals("VPN disabled cross", Screens.row(list, 2));
        View badge = home.findViewById(R.id.relSC);
        assertEquals(View.VISIBLE, badge.findViewById(R.id.relContainer).getVisibility());
        assertEquals("!", ((TextView) badge.findViewById(R.id.relCount)).getText().toString());

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_detail) instanceof OSDetailFragment);
        shadowOf(list).performItemClick(2);
        assertTrue(TestHost.waitFor(() -> home.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_detail) instanceof VPNDetailFragment, 5000));
    }

    @Test
    public void theBrowserTileFollowsTheRootPolicyAndRefuses() {
        home.findViewById(R.id.relB).performClick();
        AlertDialog deny = Screens.alert("Access Denied");
        assertEquals(0, deny.getButton(AlertDialog.BUTTON_NEGATIVE).getText().length());
        deny.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(TestHost.nextStarted());
    }
}
