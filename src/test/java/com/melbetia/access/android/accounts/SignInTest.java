package com.melbetia.access.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.malware.MalwareManager;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrLogin;
import com.melbetia.access.android.ui.ScrReSetPasswordWarning;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Device;

/** An existing account signs in on the sign-in / sign-up screen, then logs in on ScrLogin. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "Secret#123";
    private static ActivityController<ScrDeviceAdminActivity> signedIn;
    /** The login code the stand-in issued at sign-in, and the one the app stored. */
    private static String issued, stored;
    private static final List<String> passed = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
        // Three tries (the "N left" dialog with the reset offer), auto-lock after 1 s.
        TestHost.server.policy().setPasswordRules(8, 3, 1, 1, 1, 0, false).setAutolock(true, 1000);
    }

    @Before
    public void signIn() {
        if (signedIn == null) {
            signedIn = TestHost.signIn(EMAIL, PASSWORD);
            issued = TestHost.server.accounts(EMAIL).get(0).loginCode;
            stored = PolicyStore.getLoginCode();
        }
    }

    /** The login screen as the app opens it (ScrActivation.openLogin, logout, auto-lock). */
    private static ActivityController<ScrLogin> loginScreen() {
        return Robolectric.buildActivity(ScrLogin.class, new Intent(RuntimeEnvironment.getApplication(), ScrLogin.class))
                .setup();
    }

    /** The intent of the next activity of the class the app starts (the classes of others passed over are added to passed). */
    private static Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        TestHost.waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = TestHost.nextStarted()) != null) {
                String name = i.getComponent() != null ? i.getComponent().getClassName() : "";
                if (name.equals(type.getName())) {
                    found[0] = i;
                } else {
                    passed.add(name);
                }
            }
            return found[0] != null;
        }, 15000);
        assertNotNull("started " + type.getSimpleName(), found[0]);
        return found[0];
    }

    private static AlertDialog latestAlert() {
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anExistingAccountSignsInToTheDeviceAdminScreenWithItsLoginCodeStored() {
        assertNotNull(signedIn.get());
        assertNotNull(issued);
        assertEquals(issued, stored);
    }

    @Test
    public void theEmailStepWaitsForAnEmailAndRefusesAnInvalidOne() {
        ActivityController<ScrUserFlowSignInSignUp> screen = Robolectric.buildActivity(ScrUserFlowSignInSignUp.class).setup();
        TestHost.waitFor(() -> screen.get().findViewById(R.id.create_ac_enterprise_clickButton) != null, 20000);
        assertFalse(screen.get().findViewById(R.id.create_ac_enterprise_clickButton).isEnabled());

        ((EditText) screen.get().findViewById(R.id.create_ac_enterprise_inputText)).setText("ann.example.com");
        screen.get().findViewById(R.id.create_ac_enterprise_clickButton).performClick();
        AlertDialog alert = latestAlert();
        assertEquals(screen.get().getString(R.string.email_error_title), shadowOf(alert).getTitle());
        assertEquals(screen.get().getString(R.string.dlg_msg_email_invalid), shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, screen.get().getStep());
        screen.pause().stop().destroy();
    }

    @Test
    public void aMalwareScanEndingMeanwhileLeavesTheSignInScreenAlone() {
        while (TestHost.nextStarted() != null) {
            // what the sign-in started (the device-admin request)
        }
        ActivityController<ScrUserFlowSignInSignUp> screen = Robolectric.buildActivity(ScrUserFlowSignInSignUp.class).setup();
        AtomicBoolean ended = new AtomicBoolean();
        ChainRegistry.getChain(7).addHandler((event, data) -> {
            ended.compareAndSet(false, event == 37);
            return 3;
        }, 5000);
        MalwareManager.getInstance().scanDevice(false);
        assertTrue(TestHost.waitFor(ended::get, 20000));
        TestHost.waitFor(() -> false, 500);
        assertNull(TestHost.nextStarted());
        screen.pause().stop().destroy();
    }

    @Test
    public void aWrongPasswordShowsTheAttemptsLeftAndOffersAReset() {
        ActivityController<ScrLogin> screen = loginScreen();
        ScrLogin login = screen.get();
        ((EditText) login.findViewById(R.id.passwordText)).setText("Wrong#123");
        login.findViewById(R.id.loginButton).performClick();

        AlertDialog alert = latestAlert();
        assertEquals(login.getString(R.string.dlg_pwd_failure_title), shadowOf(alert).getTitle());
        assertTrue(shadowOf(alert).getMessage().toString().contains("2" + login.getString(R.string.dlg_password_limit_reach_msg)));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("login", started(ScrReSetPasswordWarning.class).getStringExtra("ACTIVITY_LAUNCHED_FROM"));
        assertNotNull(login.findViewById(R.id.loginButton));
        screen.pause().stop().destroy();
    }

    @Test
    public void aDisabledDeviceGetsTheDisabledScreen() {
        Device device = TestHost.server.device(TestHost.server.lastParams("generate_certificates").get("cn"));
        device.status = "disabled";
        ActivityController<ScrLogin> screen = loginScreen();
        try {
            ScrLogin login = screen.get();
            ((EditText) login.findViewById(R.id.passwordText)).setText(PASSWORD);
            login.findViewById(R.id.loginButton).performClick();
            assertTrue(TestHost.waitFor(() -> login.findViewById(R.id.rootedMessage) != null, 15000));
            assertEquals(login.getString(R.string.msg_device_disabled),
                    ((TextView) login.findViewById(R.id.rootedMessage)).getText().toString());
        } finally {
            device.status = "active";
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void theRightPasswordOpensDeviceAdminAndOneHomeAndTheAutoLockBringsTheLoginBackOnce() {
        TestHost.destroyFinishedActivities();
        passed.clear();
        ScrDeviceAdminActivity admin = login(new Intent(RuntimeEnvironment.getApplication(), ScrLogin.class));
        assertEquals(TestHost.server.accounts(EMAIL).get(0).loginCode, PolicyStore.getLoginCode());
        shadowOf(admin).receiveResult(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN), Activity.RESULT_OK, null);

        // After the policy's 1 s without use: once, with the session cleared.
        List<Intent> locks = autoLocked();
        assertEquals(1, locks.size());
        assertEquals("newUserLocked", locks.get(0).getStringExtra("userType"));
        assertEquals(1, Collections.frequency(passed, SecurityListActivity.class.getName()));
        assertEquals("", PolicyStore.getLoginCode());
        assertNull(Main.autoLockThread);

        // The login after it opens one home too (the device-admin screen then finishes without one).
        passed.clear();
        login(locks.get(0));
        assertEquals(1, autoLocked().size());
        assertEquals(1, Collections.frequency(passed, SecurityListActivity.class.getName()));
    }

    /**
     * Waits for the auto-lock that the login starts to lock (the lock opens the login and clears the
     * session, which stops the thread), and a second more for any lock after it; returns the login
     * screens started by then, and adds the other activities to passed. The thread of the sign-in
     * before may still run while the login replaces it, so the lock is waited for, not a thread.
     */
    private static List<Intent> autoLocked() {
        List<Intent> logins = new ArrayList<>();
        assertTrue("auto-locked", TestHost.waitFor(() -> {
            startedSince(logins);
            return !logins.isEmpty() && Main.autoLockThread == null;
        }, 60000));
        TestHost.waitFor(() -> false, 1000);
        startedSince(logins);
        return logins;
    }

    private static void startedSince(List<Intent> logins) {
        for (Intent i; (i = TestHost.nextStarted()) != null; ) {
            String name = i.getComponent() != null ? i.getComponent().getClassName() : "";
            if (name.equals(ScrLogin.class.getName())) {
                logins.add(i);
            } else {
                passed.add(name);
            }
        }
    }

    /** Logs in on the login screen the intent opens; returns the device-admin screen the login opens. */
    private static ScrDeviceAdminActivity login(Intent intent) {
        ScrLogin login = Robolectric.buildActivity(ScrLogin.class, intent).setup().get();
        TestHost.waitFor(() -> login.findViewById(R.id.passwordText) != null, 20000);
        ((EditText) login.findViewById(R.id.passwordText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        return Robolectric.buildActivity(ScrDeviceAdminActivity.class, started(ScrDeviceAdminActivity.class)).setup().get();
    }
}
