package com.melbetia.access.android.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;

import org.robolectric.shadows.ShadowDialog;

/** What the home tests read off the screens: list rows as drawn, started activities, dialogs. */
final class Screens {

    private static boolean activated;

    private Screens() {
    }

    /** Activates the device once per test class (the app's database outlives each test method). */
    static void activateOnce() {
        if (!activated) {
            TestHost.activate();
            activated = true;
        }
        while (TestHost.nextStarted() != null) {
            // Screens started before this test are not its concern.
        }
    }

    /** Row i of a list as the adapter draws it: "title icon" (icon by resource name). */
    static String row(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        int icon = shadowOf(((ImageView) row.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId();
        return ((TextView) row.findViewById(R.id.item_title)).getText() + " "
                + list.getResources().getResourceEntryName(icon);
    }

    /** Waits for the app to start an activity of the class (skipping others), without creating it. */
    static boolean starts(Class<?> type) {
        return TestHost.waitFor(() -> {
            for (Intent i = TestHost.nextStarted(); i != null; i = TestHost.nextStarted()) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** Waits for a showing alert with the title and returns it. */
    static AlertDialog alert(String title) {
        TestHost.waitFor(() -> title.equals(titleOf(ShadowDialog.getLatestDialog())), 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (!title.equals(titleOf(dialog))) {
            throw new AssertionError("no dialog \"" + title + "\"; latest: " + titleOf(dialog));
        }
        return dialog;
    }

    private static String titleOf(Dialog dialog) {
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : null;
    }
}
