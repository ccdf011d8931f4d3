package com.melbetia.access.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrPasswordHelp;
import com.melbetia.access.android.ui.ScrSetPassword;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Account;
import standin.server.StandInServer;

/** A new account: temporary password on the sign-in / sign-up screen, then ScrSetPassword and its policy. */
@RunWith(RobolectricTestRunner.class)
public class NewAccountTest {

    private static boolean activated;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
        // 8 characters, 5 tries, one upper, lower, digit and special character, no spaces.
        TestHost.server.policy().setPasswordRules(8, 5, 1, 1, 1, 1, false);
    }

    /** Activates once; each test opens its own screens (Robolectric gives each test a new Application). */
    @Before
    public void activate() {
        TestHost.destroyFinishedActivities();
        if (!activated) {
            TestHost.activate().pause().stop().destroy();
            activated = true;
        }
    }

    private static AlertDialog alert(String message) {
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 15000);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, String.valueOf(shadowOf(alert).getMessage()));
        return alert;
    }

    private static void setPassword(ScrSetPassword screen, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.setPasswordEdittext)).setText(password);
        ((EditText) screen.findViewById(R.id.confirmpassword)).setText(confirm);
        screen.findViewById(R.id.setPasswordButton).performClick();
    }

    @Test
    public void aNewAccountSignsInWithTheMailedTemporaryPasswordAndSetsItsPassword() {
        ScrUserFlowSignInSignUp screen = Robolectric.buildActivity(ScrUserFlowSignInSignUp.class).setup().get();
        TestHost.waitFor(() -> screen.findViewById(R.id.create_ac_enterprise_inputText) != null, 20000);
        ((EditText) screen.findViewById(R.id.create_ac_enterprise_inputText)).setText("new@example.com");
        screen.findViewById(R.id.create_ac_enterprise_clickButton).performClick();
        assertTrue(TestHost.waitFor(() -> screen.getStep() == 2 && screen.findViewById(R.id.resendTempButton) != null, 15000));
        Account account = TestHost.server.accounts("new@example.com").get(0);

        screen.findViewById(R.id.resendTempButton).performClick();
        alert(screen.getString(R.string.resend_temp_pwd_success)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, account.resendCount);

        assertTrue(TestHost.waitFor(() -> screen.getStep() == 2 && screen.findViewById(R.id.passwordText) != null, 20000));
        ((EditText) screen.findViewById(R.id.passwordText)).setText(account.tempPassword);
        screen.findViewById(R.id.loginButton).performClick();
        ScrSetPassword set = TestHost.expectStarted(ScrSetPassword.class, 20000).get();
        assertEquals("new@example.com", set.getEmail());

        setPassword(set, "Abcdef1!", "Abcdef1!");
        TestHost.expectStarted(ScrDeviceAdminActivity.class, 30000);
        assertEquals(StandInServer.doubleHash("Abcdef1!", account.salt), account.pwdHash);
        assertEquals(account.loginCode, PolicyStore.getLoginCode());
    }

    @Test
    public void eachFailedPasswordRuleGetsItsLineAMismatchIsRefusedAndHelpListsTheRules() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrSetPassword.class).putExtra("emailId", "x@example.com");
        ActivityController<ScrSetPassword> controller = Robolectric.buildActivity(ScrSetPassword.class, intent).setup();
        ScrSetPassword set = controller.get();
        TestHost.waitFor(() -> set.findViewById(R.id.setPasswordButton) != null, 20000);

        setPassword(set, "  ", "  ");
        String rule = set.getString(R.string.dlg_msg_pwd) + " 1 ";
        AlertDialog policy = alert(set.getString(R.string.set_password_local_msg_header)
                + "\n" + set.getString(R.string.dlg_msg_pwd) + " 8 " + set.getString(R.string.dlg_msg_pwd_character)
                + "\n" + rule + set.getString(R.string.dlg_msg_pwd_Uppercase)
                + "\n" + rule + set.getString(R.string.dlg_msg_pwd_Lowercase)
                + "\n" + rule + set.getString(R.string.dlg_msg_pwd_SpecialCharacter)
                + "\n" + rule + set.getString(R.string.dlg_msg_pwd_numbers)
                + "\n" + set.getString(R.string.dlg_msg_pwd_whitespace));
        assertEquals(set.getString(R.string.set_pwd_local_error_title), shadowOf(policy).getTitle());
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        setPassword(set, "Abcdef1!", "Abcdef1?");
        alert(set.getString(R.string.dlg_msg_pwd_dontMatch)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> false, 200);
        assertEquals("", ((TextView) set.findViewById(R.id.confirmpassword)).getText().toString());

        set.findViewById(R.id.passwordhelpButton).performClick();
        ScrPasswordHelp help = TestHost.expectStarted(ScrPasswordHelp.class, 20000).get();
        assertEquals("8 total characters.\n1 Lowercase letter(s).\n1 Uppercase letter(s).\n1 Special Character(s).\n"
                + "1 Number(s).\nSpaces are not allowed.\n", ((TextView) help.findViewById(R.id.helpList)).getText().toString());
        controller.pause().stop().destroy();
    }
}
