package com.melbetia.access.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ScrLogin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The policy update a login fetches (op40 get_policy_update), checked and applied to the settings. */
@RunWith(RobolectricTestRunner.class)
public class PolicyFetchTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void aFetchedPolicyChangesTheStoredSettings() {
        TestHost.signIn("pat@example.com", "Secret#123");
        assertFalse(PolicyStore.isAutolockEnabled());

        TestHost.server.policy().setAutolock(true, 300000);
        TestHost.login(Robolectric.buildActivity(ScrLogin.class).setup().get(), "Secret#123");
        assertTrue(PolicyStore.isAutolockEnabled());
        assertEquals("300000", PolicyStore.getAutolockTimeout());

        // Autolock on without its interval: the settings after it (the home page) are applied all the same.
        TestHost.server.policy().setElement("enable_autolock_timeout_interval", null)
                .setHomepageUrl("https://intranet.example.com/");
        TestHost.login(Robolectric.buildActivity(ScrLogin.class).setup().get(), "Secret#123");
        assertEquals("https://intranet.example.com/", PolicyStore.getHomeUrl());
    }
}
