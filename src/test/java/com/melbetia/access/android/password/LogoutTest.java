package com.melbetia.access.android.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SettingListActivity;
import com.melbetia.access.android.ui.ScrLogin;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Logout from the settings list: op19, the VPN client told to disconnect, ScrLogin, the session cleared. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setVpn("cisco", "cert", "https://127.0.0.1/heartbeat", "127.0.0.1");
    }

    /** Taps the settings list's logout row; returns the login screen the app then opens. */
    private static ActivityController<ScrLogin> logout() {
        ActivityController<SettingListActivity> settings = Robolectric.buildActivity(SettingListActivity.class).setup();
        ListView list = settings.get().findViewById(R.id.dashboardList);
        list.performItemClick(list, 4, 4);
        SignedIn.started(i -> Uri.parse("anyconnect:disconnect").equals(i.getData()), "the VPN disconnect", 20000);
        ActivityController<ScrLogin> login = SignedIn.open(ScrLogin.class, 5000);
        assertTrue(settings.get().isFinishing());
        SignedIn.close(settings);
        return login;
    }

    @Test
    public void logoutLandsOnLoginAndAfterANewLoginLogsOutAgain() {
        SignedIn.signIn();
        // The VPN client is installed: it answers anyconnect: links.
        ResolveInfo vpnClient = new ResolveInfo();
        vpnClient.activityInfo = new ActivityInfo();
        vpnClient.activityInfo.packageName = "com.cisco.anyconnect.vpn.android.avf";
        vpnClient.activityInfo.name = "VpnClient";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent().setData(Uri.parse("anyconnect:disconnect")), vpnClient);

        assertFalse(PolicyStore.getLoginCode().isEmpty());
        ActivityController<ScrLogin> login = logout();
        assertTrue(Main.loggedOut);
        assertEquals("", PolicyStore.getLoginCode());
        assertEquals(1, Collections.frequency(TestHost.server.operations(), "logout"));

        TestHost.login(login.get(), SignedIn.PASSWORD);
        assertFalse(Main.loggedOut);

        logout();
        assertEquals(2, Collections.frequency(TestHost.server.operations(), "logout"));
    }
}
