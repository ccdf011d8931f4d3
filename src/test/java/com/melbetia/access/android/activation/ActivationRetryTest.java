package com.melbetia.access.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}
