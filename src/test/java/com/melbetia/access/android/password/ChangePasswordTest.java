package com.melbetia.access.android.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.fragmenttest.ChangePasswordDetailActivity;
import com.melbetia.access.android.ui.ScrChangePassword;

import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.Account;
import standin.server.StandInServer;

/** Change password: ScrChangePassword and the settings' ChangePasswordDetailActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private static String password;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void signIn() {
        if (password == null) {
            SignedIn.signIn();
            password = SignedIn.PASSWORD;
        }
    }

    private static Account account() {
        return TestHost.server.accounts(SignedIn.EMAIL).get(0);
    }

    /** Types the three fields and taps Change; returns the dialog that follows. */
    private static AlertDialog change(Activity screen, String old, String changed, String expected) {
        SignedIn.type(screen, R.id.oldPassword, old);
        SignedIn.type(screen, R.id.newPasswordEditText, changed);
        SignedIn.type(screen, R.id.confirmPasswordEditText, changed);
        screen.findViewById(R.id.changePwdButton).performClick();
        return SignedIn.dialog(expected);
    }

    @Test
    public void changesThePasswordWithTheOldAndNewHashes() {
        ActivityController<ScrChangePassword> screen = Robolectric.buildActivity(ScrChangePassword.class).setup();
        AlertDialog done = change(screen.get(), password, "Changed#456", "Your password has been changed.");
        assertEquals(StandInServer.doubleHash("Changed#456", account().salt), account().pwdHash);
        password = "Changed#456";
        SignedIn.tap(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.get().isFinishing());
        SignedIn.close(screen);
    }

    @Test
    public void wrongCurrentPasswordIsRefusedWithTheAttemptsLeft() {
        String before = account().pwdHash;
        account().remainingAttempts = 3;
        ActivityController<ScrChangePassword> screen = Robolectric.buildActivity(ScrChangePassword.class).setup();
        AlertDialog refused = change(screen.get(), "Wrong#000", "Other#789",
                "The password is incorrect.\n2 attempts remaining.");
        assertEquals(before, account().pwdHash);
        assertEquals(2, account().remainingAttempts);
        SignedIn.tap(refused, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.get().isFinishing());
        SignedIn.close(screen);
    }

    @Test
    public void newPasswordOutsideThePolicyIsRefusedBeforeAnyRequest() {
        int salts = Collections.frequency(TestHost.server.operations(), "get_salt");
        ActivityController<ScrChangePassword> screen = Robolectric.buildActivity(ScrChangePassword.class).setup();
        SignedIn.tap(change(screen.get(), password, "short", "Password must have at least 8 characters."),
                AlertDialog.BUTTON_POSITIVE);
        assertEquals(salts, Collections.frequency(TestHost.server.operations(), "get_salt"));
        SignedIn.close(screen);
    }

    @Test
    public void settingsScreenChangesThePassword() {
        ActivityController<ChangePasswordDetailActivity> screen =
                Robolectric.buildActivity(ChangePasswordDetailActivity.class).setup();
        AlertDialog done = change(screen.get(), password, "Fragment#321", "Your password has been changed.");
        assertEquals(StandInServer.doubleHash("Fragment#321", account().salt), account().pwdHash);
        password = "Fragment#321";
        SignedIn.tap(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.get().isFinishing());
        SignedIn.close(screen);
    }
}
