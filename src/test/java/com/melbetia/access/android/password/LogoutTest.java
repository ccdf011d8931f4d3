package com.melbetia.access.android.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SettingListActivity;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.ui.ScrLogin;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

        // Leaving from the settings' exit dialog shuts the services down (Main.shutdownServices); a
        // handler on the results chain (3) since before, below the screens' level, still gets the
        // server's results after it: the next login's policy update (op40).
        TestHost.login(Robolectric.buildActivity(ScrLogin.class).setup().get(), SignedIn.PASSWORD);
        Map<Integer, Operation> results = new ConcurrentHashMap<>();
        ChainRegistry.getChain(3).addHandler((task, param) -> {
            if (param instanceof Operation) {
                results.put(task, (Operation) param);
            }
            return 2;
        }, 1);
        ActivityController<SettingListActivity> settings = Robolectric.buildActivity(SettingListActivity.class).setup();
        settings.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SignedIn.tap(SignedIn.dialog(settings.get().getString(R.string.dlg_autolock_exit_msg)), AlertDialog.BUTTON_POSITIVE);
        SignedIn.close(settings);
        TestHost.login(Robolectric.buildActivity(ScrLogin.class).setup().get(), SignedIn.PASSWORD);
        assertTrue("op40's result reaches the handler", TestHost.waitFor(() -> results.containsKey(40), 20000));
    }
}
