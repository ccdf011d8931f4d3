package com.melbetia.access.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.AppManagerActivity;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.receiver.MarbleManagedAppsRemediationAlarmReceiver;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Apps the server wants removed: malware found (push, uninstall, op30), and remediation after access to
 * managed apps is revoked (op1004, op77, the daily alarm and its notification, the uninstall).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRemediationTest {

    private static boolean activated;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void activate() {
        if (!activated) {
            TestHost.activate();
            activated = true;
        }
    }

    @Test
    public void malwareFoundPushAsksToUninstallTheAppAndConfirmsItsRemoval() {
        Packages.add("com.example.mal");
        TestHost.push("action", "device_malware_found", "app_full_name", "com.example.mal");
        assertEquals("package:com.example.mal", Packages.nextUninstall().getDataString());
        Packages.change("com.example.mal", false);
        assertTrue(TestHost.waitFor(() -> TestHost.server.operations().contains("send_uninstall_confirmation"), 20000));
    }

    @Test
    public void revokedAccessSetsTheDailyReminderAndItsDialogUninstallsTheMarkedApp() throws Exception {
        Packages.add("com.example.old");
        TestHost.server.addAppToInstall("Old", "com.example.old", "market", "");
        TestHost.push("action", "device_fetch_app_list");
        assertTrue(TestHost.waitFor(() -> AppCatalogManager.getInstance().getListType()
                == AppCatalogManager.AppListType.installedAppList, 10000));

        TestHost.server.addAppToDelete("Old", "com.example.old", "market", "");
        TestHost.server.addRevokeReason("Unmanaged apps");
        TestHost.push("action", "device_uninstall_apps");
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm[] daily = new ShadowAlarmManager.ScheduledAlarm[1];
        assertTrue(TestHost.waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                if (MarbleManagedAppsRemediationAlarmReceiver.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                    daily[0] = a;
                }
            }
            return daily[0] != null;
        }, 20000));
        assertEquals(86400000L, daily[0].getIntervalMs());
        assertTrue(PolicyStore.isRecommendedAppsAccessRevoked());
        assertEquals(AppCatalogManager.AppListType.remediationUninstallAppList, AppCatalogManager.getInstance().getListType());

        daily[0].operation.send();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> shadowOf(notifications).getNotification(1009) != null, 20000));

        // Nothing in the app routes the notification's tap here (see the report): the screen as it would open.
        Robolectric.buildActivity(AppManagerActivity.class, new Intent(app, AppManagerActivity.class)
                .putExtra("is_launched_from_notification", true)).setup();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("package:com.example.old", Packages.nextUninstall().getDataString());
    }
}
