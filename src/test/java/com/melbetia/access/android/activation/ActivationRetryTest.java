package com.melbetia.access.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Activation that fails (no network) shows the error dialog; Try Again sends the request again. */
@RunWith(RobolectricTestRunner.class)
public class ActivationRetryTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void tryAgainAfterANetworkErrorCompletesTheActivation() {
        TestHost.device();
        TestHost.migrated();
        PolicyStore.setEulaAccepted(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<ScrActivation> activation = Starts.launch();
        AlertDialog error = Starts.dialog(activation.get().getString(R.string.networkErrorTitle));
        assertEquals(activation.get().getString(R.string.dlg_try_again), error.getButton(-2).getText().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        error.getButton(-2).performClick();
        TestHost.expectStarted(ScrUserFlowSignInSignUp.class, 30000);
        assertTrue(PolicyStore.isDeviceActivated());
    }

    @Test
    public void backWhileTheAdminRequestIsOpenAsksToExitAndKeepsTheActivationScreen() {
        Starts.activate();
        // The device-admin screen asks the system for admin rights, and the app is launched again
        // meanwhile: the activation screen waits (state 0).
        ActivityController<ScrDeviceAdminActivity> admin = Robolectric.buildActivity(ScrDeviceAdminActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(admin.get()).getNextStartedActivityForResult();
        ActivityController<ScrActivation> activation = Starts.launch();
        activation.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activation.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Starts.dialog(activation.get().getString(R.string.dlg_exit_title));
        assertFalse(activation.get().isFinishing());
        shadowOf(admin.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        Starts.close(activation, admin);
    }
}
