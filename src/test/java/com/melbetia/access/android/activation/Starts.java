package com.melbetia.access.android.activation;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.ScrSplash;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps this area's tests share. */
final class Starts {

    private Starts() {
    }

    /**
     * Activates as on a first start (TestHost.activate) and closes the screens it leaves, the
     * sign-in / sign-up screen included.
     */
    static void activate() {
        TestHost.destroyFinishedActivities();
        close(TestHost.activate());
    }

    /** Launches the app from the launcher; returns the activation screen the splash opens. */
    static ActivityController<ScrActivation> launch() {
        ActivityController<ScrSplash> splash = Robolectric.buildActivity(ScrSplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ActivityController<ScrActivation> activation = TestHost.expectStarted(ScrActivation.class, 20000);
        close(splash);
        return activation;
    }

    /** Destroys screens, so their controllers leave the event chains as on a device. */
    static void close(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Waits for the app to start an activity of the class, without creating it. */
    static boolean started(Class<?> type, long millis) {
        return TestHost.waitFor(() -> {
            for (Intent i = TestHost.nextStarted(); i != null; i = TestHost.nextStarted()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    return true;
                }
            }
            return false;
        }, millis);
    }

    /** Waits for a showing alert with the title. */
    static AlertDialog dialog(String title) {
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 15000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
            throw new AssertionError("no dialog " + title);
        }
        return dialog;
    }
}
