package com.melbetia.access.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.receiver.PasscodeEnforceAlarmReceiver;
import com.melbetia.access.android.ui.MarbleDialogActivity;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.Device;

/**
 * An activated device with device admin and the policy's geo location on: GCM pushes (lock, passcode
 * policy, device info) and the device reports (battery, location provider, location).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    private static Device device;
    private DevicePolicyManager dpm;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setElement("geo_location_enabled", "1");
    }

    /** Activates once; the system grants device admin (the app's receiver hears it). */
    @Before
    public void activatedWithAdmin() {
        TestHost.device();
        if (device == null) {
            TestHost.activate();
            device = TestHost.server.device(TestHost.server.lastParams("generate_certificates").get("cn"));
            // The activation's own device info is in before a test clears what the server got.
            TestHost.waitFor(() -> device.attributes.containsKey("device_product_name"), 20000);
        }
        Context app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(Main.adminComponent);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(Main.adminComponent));
        assertTrue(TestHost.waitFor(() -> Main.deviceAdminActive, 20000));
    }

    @Test
    public void lockAndPasscodePolicyReachDevicePolicyManagerAndTheHourlyCheckAsksForAPasscode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestHost.push("action", "lock");
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(TestHost.waitFor(keyguard::isKeyguardLocked, 20000));

        TestHost.push("action", "device_enforce_passcode", "passcode_quality", "alphanumeric",
                "min_passcode_length", "8");
        // Applied on its own thread, which ends by setting the hourly check's alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(TestHost.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 20000));
        assertEquals(8, dpm.getPasswordMinimumLength(Main.adminComponent));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(Main.adminComponent));

        // The hourly check: its alarm broadcast shows notification 1002, which opens the dialog.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(PasscodeEnforceAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(3600000L, alarm.getIntervalMs());
        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> shadowOf(notifications).getNotification(1002) != null, 20000));
        Intent open = shadowOf(shadowOf(notifications).getNotification(1002).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MarbleDialogActivity.class, open).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, TestHost.nextStarted().getAction());
    }

    @Test
    public void deviceInfoPushSendsTheAttributes() {
        device.attributes.clear();
        TestHost.push("action", "deviceinfo");
        assertTrue(TestHost.waitFor(() -> !device.attributes.isEmpty(), 20000));
        Map<String, Object> sent = device.attributes;
        assertEquals(Build.MODEL, sent.get("device_model_name"));
        assertEquals(Build.VERSION.RELEASE, sent.get("device_os_version"));
        assertEquals("disconnected", sent.get("device_vpn_status"));
    }

    @Test
    public void lowBatterySendsItsReport() {
        device.events.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        TestHost.runStartedService(BatteryLevelMonitorService.class, 20000);
        assertTrue(TestHost.waitFor(() -> sentEvents("battery", "battery_status", "LOW") == 1, 20000));
    }

    @Test
    public void gpsSwitchedOffAndOnSendsProviderReportsThenOneReportPerNewLocation() {
        device.events.clear();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Android broadcasts PROVIDERS_CHANGED.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestHost.runStartedService(MarbleLocationProviderChangeService.class, 20000);
        assertTrue(TestHost.waitFor(() -> sentEvents("location_provider", "gps_enabled", "0") == 1, 20000));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestHost.runStartedService(MarbleLocationProviderChangeService.class, 20000);
        assertTrue(TestHost.waitFor(() -> sentEvents("location_provider", "gps_enabled", "1") == 1, 20000));

        // GPS on starts the location reports: a new fix reaches every listening provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(11.25);
        shadowOf(location).simulateLocation(fix);
        assertTrue(TestHost.waitFor(() -> sentEvents("geo_location", "latitude", "48.5") > 0, 20000));
        TestHost.waitFor(() -> false, 1000);
        assertEquals(1, sentEvents("geo_location", "latitude", "48.5"));
    }

    private static int sentEvents(String type, String key, String value) {
        int count = 0;
        for (Map<String, Object> event : new ArrayList<>(device.events)) {
            if (type.equals(event.get("event_type")) && value.equals(String.valueOf(event.get(key)))) {
                count++;
            }
        }
        return count;
    }
}
