package com.melbetia.access.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrLogin;
import com.melbetia.access.android.ui.ScrReSetPasswordWarning;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.server.Account;
import standin.server.Device;

/** Later starts of an activated device: op5 verify_pwd_exists routes by the account's password state. */
@RunWith(RobolectricTestRunner.class)
public class ActivatedStartTest {

    private static Account account;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void activated() {
        if (account == null) {
            Starts.activate();
            account = TestHost.server.addAccount("carl@example.com", "Secret#123", "enterprise", null);
        }
    }

    /** The stand-in's device: bound to the account (its password set earlier) or to none. */
    private static Device device(Account bound) {
        Device device = TestHost.server.device(PolicyStore.getCommonName());
        device.account = bound;
        account.remainingAttempts = TestHost.server.policy().numTries();
        return device;
    }

    private static List<String> opsSince(int from) {
        List<String> ops = TestHost.server.operations();
        return ops.subList(from, ops.size());
    }

    @Test
    public void noPasswordOpensSignInSignUp() {
        device(null);
        ActivityController<ScrActivation> activation = Starts.launch();
        Starts.close(TestHost.expectStarted(ScrUserFlowSignInSignUp.class, 20000), activation);
        assertFalse(PolicyStore.isPasswordSet());
    }

    @Test
    public void passwordSetFetchesThePolicyAndOpensLogin() {
        device(account);
        int from = TestHost.server.operations().size();
        ActivityController<ScrActivation> activation = Starts.launch();
        Starts.close(TestHost.expectStarted(ScrLogin.class, 20000), activation);
        assertTrue(PolicyStore.isPasswordSet());
        assertTrue(opsSince(from).containsAll(List.of("verify_pwd_exists", "get_policy_update",
                "generate_openvpn_cert", "put_ikbi")));
    }

    @Test
    public void lockedAccountShowsTheLockedDialogThenResetLeadsToDeviceAdmin() {
        device(account).account.remainingAttempts = 0;
        ActivityController<ScrActivation> activation = Starts.launch();
        Starts.dialog(activation.get().getString(R.string.dlg_account_locked))
                .getButton(-1).performClick();
        TestHost.waitFor(() -> false, 200);
        ShadowActivity.IntentForResult reset = shadowOf(activation.get()).getNextStartedActivityForResult();
        assertEquals(ScrReSetPasswordWarning.class.getName(), reset.intent.getComponent().getClassName());
        assertEquals("activation", reset.intent.getStringExtra("ACTIVITY_LAUNCHED_FROM"));

        account.remainingAttempts = TestHost.server.policy().numTries();
        shadowOf(activation.get()).receiveResult(reset.intent, Activity.RESULT_OK, new Intent().putExtra("reset", true));
        assertTrue(Starts.started(ScrDeviceAdminActivity.class, 20000));
        Starts.close(activation);
    }

    @Test
    public void policyWithBadSignatureIsRefused() {
        device(account);
        TestHost.server.policy().setBadSignature(true);
        try {
            int from = TestHost.server.operations().size();
            ActivityController<ScrActivation> activation = Starts.launch();
            Starts.dialog(activation.get().getString(R.string.signature_error_title))
                    .getButton(-1).performClick();
            assertTrue(TestHost.waitFor(() -> activation.get().isFinishing(), 20000));
            assertFalse(Starts.started(ScrLogin.class, 1000));
            List<String> ops = opsSince(from);
            assertTrue(ops.contains("get_policy_update"));
            assertFalse(ops.contains("generate_openvpn_cert") || ops.contains("put_ikbi"));
            Starts.close(activation);
        } finally {
            TestHost.server.policy().setBadSignature(false);
        }
    }
}
