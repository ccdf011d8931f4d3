package com.melbetia.access.android.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.fragmenttest.ChangePasswordDetailActivity;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrLogin;
import com.melbetia.access.android.ui.ScrReSetPassword;
import com.melbetia.access.android.ui.ScrReSetPasswordWarning;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.Account;
import standin.server.StandInServer;

/**
 * Reset password: the warning screen (op24; op67 first for the sign-in screen's new flow), then the
 * reset screen (op21, op25 with the code the stand-in issued), launched from change password, the
 * sign-in screen and login, each ending as the code says for its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    private static boolean signedIn;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void signIn() {
        if (!signedIn) {
            SignedIn.signIn();
            signedIn = true;
        }
    }

    private static Account account() {
        return TestHost.server.accounts(SignedIn.EMAIL).get(0);
    }

    /** From the warning screen the program started: Reset, then the reset screen it opens. */
    private static ActivityController<ScrReSetPassword> warningThenReset() {
        ActivityController<ScrReSetPasswordWarning> warning = SignedIn.open(ScrReSetPasswordWarning.class, 10000);
        warning.get().findViewById(R.id.reset).performClick();
        ActivityController<ScrReSetPassword> reset = SignedIn.open(ScrReSetPassword.class, 20000);
        SignedIn.close(warning);
        return reset;
    }

    private static void reset(Activity screen, String code, String password) {
        SignedIn.type(screen, R.id.resetCodeEditText, code);
        SignedIn.type(screen, R.id.newPasswordEditText, password);
        SignedIn.type(screen, R.id.confirmPasswordEditText, password);
        screen.findViewById(R.id.reset).performClick();
    }

    @Test
    public void lockedChangePasswordLeadsToResetWithTheIssuedCode() {
        account().remainingAttempts = 1;
        ActivityController<ChangePasswordDetailActivity> change =
                Robolectric.buildActivity(ChangePasswordDetailActivity.class).setup();
        Activity screen = change.get();
        SignedIn.type(screen, R.id.oldPassword, "Wrong#000");
        SignedIn.type(screen, R.id.newPasswordEditText, "Other#789");
        SignedIn.type(screen, R.id.confirmPasswordEditText, "Other#789");
        screen.findViewById(R.id.changePwdButton).performClick();
        SignedIn.tap(SignedIn.dialog(screen.getString(R.string.dlg_reset_pwd1)), AlertDialog.BUTTON_POSITIVE);

        ActivityController<ScrReSetPassword> reset = warningThenReset();
        String first = account().resetCode;
        // Send code asks for a new one (op24).
        TestHost.waitFor(() -> reset.get().findViewById(R.id.sendCode) != null, 20000);
        reset.get().findViewById(R.id.sendCode).performClick();
        TestHost.waitFor(() -> !first.equals(account().resetCode), 20000);
        reset(reset.get(), account().resetCode, "Reset#2468");
        AlertDialog done = SignedIn.dialog(reset.get().getString(R.string.dlg_resetpwd_success));
        assertEquals(StandInServer.doubleHash("Reset#2468", account().salt), account().pwdHash);
        assertEquals(TestHost.server.policy().numTries(), account().remainingAttempts);
        SignedIn.tap(done, AlertDialog.BUTTON_POSITIVE);
        // Launched from change password, the reset ends on the device-admin screen.
        SignedIn.started(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(ScrDeviceAdminActivity.class.getName())
                && (i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0, "the device-admin screen", 5000);
        assertTrue(reset.get().isFinishing());
        SignedIn.close(reset);
    }

    @Test
    public void forgotPasswordOnSignInResetsThenSignsInWithTheNewPassword() {
        // The sign-in screen as activation opens it: the e-mail of an existing account, then Forgot.
        ActivityController<ScrUserFlowSignInSignUp> signIn = Robolectric.buildActivity(ScrUserFlowSignInSignUp.class,
                new Intent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();
        SignedIn.type(signIn.get(), R.id.create_ac_enterprise_inputText, SignedIn.EMAIL);
        signIn.get().findViewById(R.id.create_ac_enterprise_clickButton).performClick();
        TestHost.waitFor(() -> signIn.get().findViewById(R.id.forgotPwdButton) != null, 15000);
        signIn.get().findViewById(R.id.forgotPwdButton).performClick();

        ActivityController<ScrReSetPassword> reset = warningThenReset();
        assertEquals("0", TestHost.server.lastParams("verify_email").get("is_new_account"));
        reset(reset.get(), account().resetCode, "Forgot#1234");
        // A new-flow reset hands the new password's hash back (forwarded past the warning screen).
        TestHost.waitFor(() -> reset.get().isFinishing(), 20000);
        String hash = StandInServer.doubleHash("Forgot#1234", account().salt);
        assertEquals(hash, account().pwdHash);
        assertEquals(hash, shadowOf(reset.get()).getResultIntent().getStringExtra("password"));

        SignedIn.forget();
        shadowOf(signIn.get()).receiveResult(new Intent(signIn.get(), ScrReSetPasswordWarning.class),
                Activity.RESULT_OK, shadowOf(reset.get()).getResultIntent());
        SignedIn.started(ScrDeviceAdminActivity.class, 30000);
        assertEquals(hash, TestHost.server.lastParams("create_account").get("pwd"));
        SignedIn.close(reset);
        SignedIn.close(signIn);
    }

    @Test
    public void newFlowWithAnUnknownEmailReturnsAnEmailError() {
        // The intent the sign-in screen's Forgot builds, for an e-mail the server does not know.
        Intent newFlow = new Intent().putExtra("ACTIVITY_LAUNCHED_FROM", "newFlow")
                .putExtra("EMAIL", "nobody@example.com");
        ActivityController<ScrReSetPasswordWarning> warning =
                Robolectric.buildActivity(ScrReSetPasswordWarning.class, newFlow).setup();
        TestHost.waitFor(() -> warning.get().findViewById(R.id.reset) != null, 20000);
        warning.get().findViewById(R.id.reset).performClick();
        SignedIn.tap(SignedIn.dialog("Unknown e-mail address"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(warning.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(warning.get()).getResultCode());
        assertTrue(shadowOf(warning.get()).getResultIntent().getBooleanExtra("isEmailError", false));
        SignedIn.close(warning);
    }

    @Test
    public void wrongCodeFromLoginIsRefusedAndMakesNoLoginAttempt() {
        String before = account().pwdHash;
        ActivityController<ScrLogin> login = Robolectric.buildActivity(ScrLogin.class).setup();
        TestHost.waitFor(() -> login.get().findViewById(R.id.forgotPwdButton) != null, 20000);
        login.get().findViewById(R.id.forgotPwdButton).performClick();

        ActivityController<ScrReSetPassword> reset = warningThenReset();
        reset(reset.get(), "000000".equals(account().resetCode) ? "111111" : "000000", "Reset#1357");
        SignedIn.tap(SignedIn.dialog("Invalid confirmation code"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, account().pwdHash);
        // The login screen behind the reset does not take the reset's get_salt for a login.
        assertFalse(TestHost.waitFor(() -> TestHost.server.operations().contains("login"), 3000));

        TestHost.waitFor(() -> reset.get().findViewById(R.id.cancel) != null, 20000);
        reset.get().findViewById(R.id.cancel).performClick();
        SignedIn.close(reset);
        login.pause().stop().destroy();
    }
}
