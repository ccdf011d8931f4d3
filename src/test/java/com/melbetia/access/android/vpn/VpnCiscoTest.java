package com.melbetia.access.android.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.VPNDetailActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.vpn.VpnAppStandIn;

/** Cisco AnyConnect: set-up from the VPN screen, connect and disconnect links, heartbeat status. */
@RunWith(RobolectricTestRunner.class)
public class VpnCiscoTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setVpn("cisco", "userpass",
                "http://" + System.getProperty("marble.php.host") + "/heartbeat.php", "vpn.example.test");
    }

    @Test
    public void setupStoresTheUserNameAndAnyConnectGetsThePolicyHost() {
        TestHost.activate();
        VpnAppStandIn.installAnyConnect(RuntimeEnvironment.getApplication());
        VPNDetailActivity screen = Robolectric.buildActivity(VPNDetailActivity.class,
                new Intent().putExtra("item_id", "3")).setup().get();
        assertEquals(screen.getString(R.string.vpn_secure_not_connected_text),
                ((TextView) screen.findViewById(R.id.tvSubheading)).getText().toString());

        screen.findViewById(R.id.VPNButton).performClick();
        TestHost.waitFor(() -> screen.findViewById(R.id.vpnUserNameET) != null, 20000);
        assertEquals("vpn.example.test", ((TextView) screen.findViewById(R.id.serverIp)).getText().toString());
        ((EditText) screen.findViewById(R.id.vpnUserNameET)).setText("bob smith");
        screen.findViewById(R.id.setupVpnButton).performClick();
        assertEquals("bob smith", PolicyStore.getVpnUserName());
        assertEquals("anyconnect:connect?name=MarbleVPN&host=vpn.example.test&prefill_username=bob+smith",
                TestHost.nextStarted().getDataString());

        // With the app in front, the heartbeat (answered by the stand-in) marks the VPN up, and the
        // check box then disconnects.
        screen.onBackPressed();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(screen, VPNDetailActivity.class);
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        assertTrue(TestHost.waitFor(() -> Main.vpnConnected, 20000));
        screen.findViewById(R.id.vpn_check).performClick();
        assertEquals("anyconnect:disconnect", TestHost.nextStarted().getDataString());
        assertTrue(!Main.vpnConnected && !((CheckBox) screen.findViewById(R.id.vpn_check)).isChecked());
        // Start connects again, to the policy's host.
        screen.findViewById(R.id.Start).performClick();
        assertEquals("anyconnect:connect?name=MarbleVPN&host=vpn.example.test&prefill_username=bob+smith",
                TestHost.nextStarted().getDataString());

        // Set-up as another user while connected disconnects at once and connects as that user
        // 1.5 s later, leaving the main thread free meanwhile, also when the set-up is closed.
        assertTrue(TestHost.waitFor(() -> Main.vpnConnected, 20000));
        screen.findViewById(R.id.VPNButton).performClick();
        TestHost.waitFor(() -> screen.findViewById(R.id.vpnUserNameET) != null, 20000);
        ((EditText) screen.findViewById(R.id.vpnUserNameET)).setText("eve");
        screen.findViewById(R.id.setupVpnButton).performClick();
        assertEquals("anyconnect:disconnect", TestHost.nextStarted().getDataString());
        assertNull(TestHost.nextStarted());
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("anyconnect:connect?name=MarbleVPN&host=vpn.example.test&prefill_username=eve",
                TestHost.nextStarted().getDataString());
    }
}
