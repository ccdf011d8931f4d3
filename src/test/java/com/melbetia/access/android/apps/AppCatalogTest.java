package com.melbetia.access.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.fragmenttest.AppManagerActivity;
import com.melbetia.access.android.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app catalog: the list the server sends (op70), install state from package changes, remediation (op1004, op77). */
@RunWith(RobolectricTestRunner.class)
public class AppCatalogTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    /** "header" for a group title, else "name:Install" / "name:Uninstall" / "name:" by the row's button. */
    static List<String> rows(AppManagerActivity screen) {
        ListView list = screen.findViewById(R.id.appsList);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AppInfo app = (AppInfo) adapter.getItem(i);
            Button button = adapter.getView(i, null, list).findViewById(R.id.btn_install);
            String label = button.getVisibility() == View.VISIBLE ? button.getText().toString() : "";
            rows.add(app.header ? "header" : app.name + ":" + label);
        }
        return rows;
    }

    @Test
    public void theServersListFillsTheAppManagerAndPackageChangesMoveItsApps() {
        TestHost.activate();
        Packages.add("com.example.old");
        Packages.add("com.example.kept");
        TestHost.server.addAppToInstall("Notes", "com.example.notes", "market", "");
        TestHost.server.addAppToInstall("Chat", "com.example.chat", "third_party", "https://apps.example/chat.apk");
        TestHost.server.addAppToInstall("Old", "com.example.old", "market", "");
        TestHost.server.addAppToInstall("Kept", "com.example.kept", "market", "");
        TestHost.server.addAppToDelete("Old", "com.example.old", "market", "");
        AppManagerActivity screen = Robolectric.buildActivity(AppManagerActivity.class).setup().get();

        TestHost.push("action", "device_fetch_app_list");
        assertTrue(TestHost.waitFor(() -> rows(screen).size() == 7, 20000));
        assertEquals(List.of("header", "Chat:Install", "Notes:Install", "header", "Old:Uninstall", "header", "Kept:"),
                rows(screen));
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(1003) != null);

        ListView list = screen.findViewById(R.id.appsList);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_install).performClick();
        assertEquals("https://apps.example/chat.apk", TestHost.nextStarted().getDataString());
        list.getAdapter().getView(2, null, list).findViewById(R.id.btn_install).performClick();
        assertEquals("market://details?id=com.example.notes", TestHost.nextStarted().getDataString());
        list.getAdapter().getView(4, null, list).findViewById(R.id.btn_install).performClick();
        assertEquals("package:com.example.old", TestHost.nextStarted().getDataString());
        Packages.change("com.example.old", false);
        assertTrue(TestHost.waitFor(() -> rows(screen).size() == 5, 20000));
        assertEquals(List.of("header", "Chat:Install", "Notes:Install", "header", "Kept:"), rows(screen));

        Packages.change("com.example.chat", true);
        assertTrue(TestHost.waitFor(() -> rows(screen).size() == 5 && rows(screen).get(2).equals("header"), 20000));
        assertEquals(List.of("header", "Notes:Install", "header", "Chat:", "Kept:"), rows(screen));
    }
}
