package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melbetia.access.android.ui.ScrSplash;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/**
 * The start: runs the app under Robolectric (its Android host here) against the stand-in server,
 * from the Application in the manifest and the launcher activity, and prints each screen it
 * reaches. It holds no app logic: it follows the activities the app starts, as Android would, and
 * taps only what it is told to with -Dstart.taps=viewIdName,... (one tap each, in order, when that
 * view shows), and types -Dstart.type=viewIdName=text,... into fields when they show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static StandInServer server;
    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Android's BKS keystore type comes from BouncyCastle, which Android registers itself.
        Security.addProvider(new BouncyCastleProvider());
        server = StandInServer.start(0);
        server.addActivationCode("xyz007abc007");
        String account = System.getProperty("start.account");
        if (account != null) {
            String[] parts = account.split(":", 2);
            server.addAccount(parts[0], parts[1], "enterprise", "1");
        }
        System.setProperty("marble.server.host", "127.0.0.1:" + server.port() + "/");
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        List<String> taps = new ArrayList<>(split(System.getProperty("start.taps", "")));
        List<String> typing = new ArrayList<>(split(System.getProperty("start.type", "")));
        long quietLimit = Long.getLong("start.quietMillis", 8000L);

        // A device's Wi-Fi has DHCP data; Robolectric's has none.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(new DhcpInfo());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(ScrSplash.class, launch).setup();
        live.add(controller);
        Activity current = controller.get();
        String shown = printScreen(current, null);
        Dialog lastDialog = null;
        long quietSince = System.currentTimeMillis();

        while (System.currentTimeMillis() - quietSince < quietLimit) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);

            // As Android does, a finished activity is destroyed.
            for (ActivityController<? extends Activity> each : new ArrayList<>(live)) {
                if (each.get().isFinishing()) {
                    each.pause().stop().destroy();
                    live.remove(each);
                }
            }

            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                quietSince = System.currentTimeMillis();
                Class<?> target = next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
                if (target == null || !Activity.class.isAssignableFrom(target)) {
                    answer(current, next);
                    continue;
                }
                System.out.println("-> start " + target.getSimpleName() + extras(next));
                controller = Robolectric.buildActivity((Class<? extends Activity>) target, next).setup();
                live.add(controller);
                current = controller.get();
                shown = printScreen(current, null);
                continue;
            }

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                quietSince = System.currentTimeMillis();
                printDialog(dialog);
            }

            String now = describe(current);
            if (!now.equals(shown)) {
                shown = printScreen(current, now);
                quietSince = System.currentTimeMillis();
            }

            if (!typing.isEmpty() && type(current, typing.get(0))) {
                typing.remove(0);
                quietSince = System.currentTimeMillis();
            }
            if (!taps.isEmpty() && tap(current, dialog, taps.get(0))) {
                taps.remove(0);
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("== quiet for " + quietLimit + " ms: start ends on " + current.getClass().getSimpleName());
    }

    /**
     * Another app (the system's device-admin or password screens, a store...) answers a request for
     * a result: OK for the actions listed in -Dstart.ok=action,..., else cancelled.
     */
    private static void answer(Activity activity, Intent request) {
        boolean ok = split(System.getProperty("start.ok", "")).contains(request.getAction());
        System.out.println("-> intent to another app: " + request.getAction() + (request.getData() == null ? "" : " " + request.getData()));
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        if (forResult != null) {
            System.out.println("   (answered " + (ok ? "OK" : "cancelled") + ")");
            shadowOf(activity).receiveResult(forResult.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        }
    }

    private static List<String> split(String list) {
        return list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split(","));
    }

    private static String extras(Intent intent) {
        return intent.getExtras() == null ? "" : " " + intent.getExtras().keySet();
    }

    private static boolean type(Activity activity, String entry) {
        String[] parts = entry.split("=", 2);
        View view = find(activity, parts[0]);
        if (view instanceof EditText && view.isShown()) {
            ((EditText) view).setText(parts[1]);
            System.out.println("(typed into " + parts[0] + ")");
            return true;
        }
        return false;
    }

    private static boolean tap(Activity activity, Dialog dialog, String name) {
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            int button = name.equals("dialog:positive") ? AlertDialog.BUTTON_POSITIVE
                    : name.equals("dialog:negative") ? AlertDialog.BUTTON_NEGATIVE : 0;
            if (button != 0) {
                System.out.println("(tap " + name + ")");
                ((AlertDialog) dialog).getButton(button).performClick();
                return true;
            }
        }
        View view = find(activity, name);
        if (view != null && view.isShown() && view.isEnabled()) {
            System.out.println("(tap " + name + ")");
            view.performClick();
            return true;
        }
        return false;
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    private static String printScreen(Activity activity, String description) {
        String text = description != null ? description : describe(activity);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.print(text);
        return text;
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity.getWindow() != null) {
            walk(activity.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void walk(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId()) + " ";
            } catch (Exception ignored) {
                id = "";
            }
        }
        if (view instanceof Button) {
            out.append("   [").append(id).append("button] ").append(((Button) view).getText())
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof EditText) {
            out.append("   [").append(id).append("field] ").append(((EditText) view).getHint()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            out.append("   [").append(id).append("page] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), out);
            }
        }
    }

    private static void printDialog(Dialog dialog) {
        System.out.println("== dialog");
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            CharSequence title = shadowOf(alert).getTitle();
            CharSequence message = shadowOf(alert).getMessage();
            System.out.println("   " + title + (message == null ? "" : ": " + message));
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("   [" + (which == AlertDialog.BUTTON_POSITIVE ? "dialog:positive"
                            : which == AlertDialog.BUTTON_NEGATIVE ? "dialog:negative" : "dialog:neutral")
                            + "] " + button.getText());
                }
            }
        } else {
            StringBuilder out = new StringBuilder();
            walk(dialog.getWindow().getDecorView(), out);
            System.out.print(out);
        }
    }
}
