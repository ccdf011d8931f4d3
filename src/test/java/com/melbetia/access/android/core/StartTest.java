package com.melbetia.access.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.ScrEula;
import com.melbetia.access.android.ui.ScrSplash;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Main from the manifest, the launcher, migration, the background start and routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void freshInstallRunsMigrationAndRoutesToTheEulaThenToActivation() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(ScrSplash.class, launch).setup();
        // Event 72 (migration done) starts the background threads; event 101 routes after 2 s.
        assertNotNull(TestHost.expectStarted(ScrEula.class, 20000));
        assertEquals("Version2", PolicyStore.getMigrationVal());
        assertNotNull(PolicyStore.getCsrDevice());

        PolicyStore.setEulaAccepted(true);
        Robolectric.buildActivity(ScrSplash.class, launch).setup();
        assertNotNull(TestHost.expectStarted(ScrActivation.class, 20000));
    }
}
