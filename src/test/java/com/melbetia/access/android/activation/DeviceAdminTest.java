package com.melbetia.access.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;

import com.melbetia.access.android.GCMIntentService;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.oem.LicenseManager;
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrEnterpriseLicenseActivation;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The device-admin screen (system request, refused / granted, op52) and the enterprise licence screen (op1002). */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

    private static boolean activated;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void activatedAndRegistered() {
        if (!activated) {
            Starts.activate();
            TestHost.runStartedService(GCMIntentService.class, 20000);
            activated = true;
        }
    }

    /** Opens the screen; returns the system device-admin request it makes. */
    private static ShadowActivity.IntentForResult request(ActivityController<ScrDeviceAdminActivity> screen) {
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(Main.adminComponent, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        return request;
    }

    @Test
    public void refusedAdminShowsTheEnableAdminDialogWhoseOkExits() {
        ActivityController<ScrDeviceAdminActivity> screen = Robolectric.buildActivity(ScrDeviceAdminActivity.class).setup();
        shadowOf(screen.get()).receiveResult(request(screen).intent, Activity.RESULT_CANCELED, null);
        Starts.dialog(screen.get().getString(R.string.dlg_enable_admin_title)).getButton(-2).performClick();
        assertTrue(TestHost.waitFor(() -> screen.get().isFinishing(), 20000));
        assertFalse(Main.deviceAdminActive);
        Starts.close(screen);
    }

    @Test
    public void grantedAdminIsReportedAndLaterStartsStillCheckTheDevice() {
        ActivityController<ScrDeviceAdminActivity> screen = Robolectric.buildActivity(ScrDeviceAdminActivity.class).setup();
        shadowOf(screen.get()).receiveResult(request(screen).intent, Activity.RESULT_OK, null);
        assertTrue(Starts.started(SecurityListActivity.class, 5000));
        assertTrue(TestHost.waitFor(() -> TestHost.server.lastParams("set_admin_status") != null
                && "1".equals(TestHost.server.lastParams("set_admin_status").get("device_admin_status")), 10000));
        Starts.close(screen);

        // The admin request is over: the next start goes through the activation screen again.
        ActivityController<ScrActivation> activation = Starts.launch();
        Starts.close(TestHost.expectStarted(ScrUserFlowSignInSignUp.class, 20000), activation);
    }

    @Test
    public void licenceScreenFetchesTheKeyAndStaysUnlicensed() {
        TestHost.server.setEnterpriseLicenseKey("licence-key".getBytes(StandardCharsets.UTF_8));
        ActivityController<ScrEnterpriseLicenseActivation> screen =
                Robolectric.buildActivity(ScrEnterpriseLicenseActivation.class).setup();
        assertTrue(Starts.started(SecurityListActivity.class, 10000));
        assertTrue(TestHost.server.operations().contains("get_enterprise_license_key"));
        assertFalse(LicenseManager.getInstance().isLicensed());
        Starts.close(screen);
    }
}
