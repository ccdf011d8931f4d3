package com.melbetia.access.android.password;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melbetia.access.android.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The steps this area's tests share: a device activated and signed in to an account the stand-in knows. */
final class SignedIn {

    /** Intents the app started that no step has looked for yet, oldest first. */
    private static final List<Intent> seen = new ArrayList<>();

    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "Secret#123";

    private SignedIn() {
    }

    /** Activates and signs in through the app's screens (finished screens are destroyed from then on). */
    static void signIn() {
        TestHost.signIn(EMAIL, PASSWORD);
    }

    /**
     * Destroys a finishing screen, as Android would (its controller leaves the chains).
     * TestHost.destroyFinishedActivities does it only for the first test method of a class.
     */
    static void close(ActivityController<?> screen) {
        if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    /** Waits for the field to show, then types into it. */
    static void type(Activity screen, int id, String text) {
        TestHost.waitFor(() -> screen.findViewById(id) != null, 15000);
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Waits for the app to start an activity of the class; returns its intent. */
    static Intent started(Class<?> type, long millis) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()),
                type.getSimpleName(), millis);
    }

    /** Waits for the app to start an activity with an intent that matches (started intents are kept in order). */
    static Intent started(Predicate<Intent> match, String what, long millis) {
        Intent[] found = new Intent[1];
        TestHost.waitFor(() -> {
            List<Intent> latest = new ArrayList<>();
            for (Intent i = TestHost.nextStarted(); i != null; i = TestHost.nextStarted()) {
                latest.add(0, i);
            }
            seen.addAll(latest);
            for (int i = 0; found[0] == null && i < seen.size(); i++) {
                found[0] = match.test(seen.get(i)) ? seen.get(i) : null;
            }
            return seen.remove(found[0]);
        }, millis);
        if (found[0] == null) {
            throw new AssertionError("the app did not start " + what);
        }
        return found[0];
    }

    /** Drops the started intents seen so far. */
    static void forget() {
        while (TestHost.nextStarted() != null) {
            continue;
        }
        seen.clear();
    }

    /** Waits for the app to start an activity of the class and creates it as Android would. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, long millis) {
        return Robolectric.buildActivity(type, started(type, millis)).setup();
    }

    /** Waits for a showing alert whose message contains the text. */
    static AlertDialog dialog(String text) {
        TestHost.waitFor(() -> message().contains(text), 20000);
        if (!message().contains(text)) {
            throw new AssertionError("no dialog showing \"" + text + "\" but \"" + message() + "\"");
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }

    /** Taps a dialog button and lets the app handle it. */
    static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
