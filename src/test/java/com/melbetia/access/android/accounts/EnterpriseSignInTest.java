package com.melbetia.access.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.ui.ActivationListActivity;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrSetPassword;
import com.melbetia.access.android.ui.SignInEnterpriseActivity;
import com.melbetia.access.android.ui.SignUpEnterpriseActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Account;

/** The activation list (Main.openStartScreen): enterprise sign-in with the account chooser, and sign-up. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseSignInTest {

    private static boolean activated;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void activate() {
        TestHost.destroyFinishedActivities();
        if (!activated) {
            TestHost.activate().pause().stop().destroy();
            activated = true;
        }
    }

    /** Taps a row of the activation list as the app opens it: 0 sign up, 1 sign in. */
    private static void openRow(int row) {
        ActivationListActivity list = Robolectric.buildActivity(ActivationListActivity.class).setup().get();
        TestHost.waitFor(() -> list.findViewById(R.id.dashboardList) != null, 20000);
        ((ListView) list.findViewById(R.id.dashboardList)).performItemClick(null, row, row);
    }

    @Test
    public void severalAccountsOfTheEmailAreOfferedAndTheChosenOneSignsIn() {
        TestHost.server.addAccount("bob@example.com", "Secret#123", "enterprise", "101").accountName = "Acme";
        Account globex = TestHost.server.addAccount("bob@example.com", "Secret#123", "enterprise", "102");
        globex.accountName = "Globex";
        openRow(1);
        SignInEnterpriseActivity screen = TestHost.expectStarted(SignInEnterpriseActivity.class, 20000).get();
        ((EditText) screen.findViewById(R.id.initial_login_emailText)).setText("bob@example.com");
        ((EditText) screen.findViewById(R.id.initial_login_pwdText)).setText("Secret#123");
        screen.findViewById(R.id.initLoginBtn).performClick();

        assertTrue(TestHost.waitFor(() -> screen.findViewById(R.id.select_existing_account_radioGroup) != null
                && ((RadioGroup) screen.findViewById(R.id.select_existing_account_radioGroup)).getChildCount() == 2, 30000));
        RadioGroup accounts = (RadioGroup) screen.findViewById(R.id.select_existing_account_radioGroup);
        assertEquals("Acme", ((RadioButton) accounts.getChildAt(0)).getText().toString());
        ((RadioButton) accounts.getChildAt(1)).performClick();
        screen.findViewById(R.id.finishButton).performClick();

        TestHost.expectStarted(ScrDeviceAdminActivity.class, 30000);
        assertEquals("102", TestHost.server.lastParams("create_account").get("user_id"));
        assertEquals(globex, TestHost.server.device(TestHost.server.lastParams("generate_certificates").get("cn")).account);
    }

    @Test
    public void signUpRefusesAnOddTemporaryPasswordThenChecksTheMailedOneAndSetsThePassword() {
        openRow(0);
        SignUpEnterpriseActivity screen = TestHost.expectStarted(SignUpEnterpriseActivity.class, 20000).get();
        ((EditText) screen.findViewById(R.id.create_ac_enterprise_inputText)).setText("carl@example.com");
        screen.findViewById(R.id.create_ac_enterprise_clickButton).performClick();
        assertTrue(TestHost.waitFor(() -> screen.findViewById(R.id.passwordText) != null, 15000));

        ((EditText) screen.findViewById(R.id.passwordText)).setText("temp!");
        screen.findViewById(R.id.loginButton).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dlg_msg_pwd_invalid), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", ((EditText) screen.findViewById(R.id.passwordText)).getText().toString());

        ((EditText) screen.findViewById(R.id.passwordText)).setText(TestHost.server.accounts("carl@example.com").get(0).tempPassword);
        screen.findViewById(R.id.loginButton).performClick();
        ActivityController<ScrSetPassword> set = TestHost.expectStarted(ScrSetPassword.class, 20000);
        assertEquals("carl@example.com", set.get().getEmail());
        set.pause().stop().destroy();
    }
}
