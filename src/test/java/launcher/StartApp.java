package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import com.melbetia.access.android.RealTabHost;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.ui.ScrSplash;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import standin.vpn.VpnAppStandIn;

/**
 * The start: runs the app under Robolectric (its Android host here) against the stand-in server,
 * from the Application in the manifest and the launcher activity, and prints each screen, dialog,
 * menu, toast, notification and mail it comes to. It holds no app logic: it plays the device
 * (activities brought up and torn down, services run, other apps answering, storage, accounts)
 * as Android would, and the user, who takes the steps of -Dstart.taps=step,... one at a time once
 * the app has been quiet for -Dstart.stepMillis (README: the steps and the options).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static StandInServer server;
    /** The app's live activities, oldest first; the last one is at the front. */
    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    /** For an activity started for a result: the activity that asked and its request. */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();
    private final Map<String, String> shownOnce = new HashMap<>();
    private Application app;
    private Activity splash;
    private Activity current;
    private String shown;
    private Dialog lastDialog;
    private PopupMenu lastMenu;
    private int toasts;
    private String mailed = "";
    /** The file that the chooser answers with, while a page waits for one (upload:path). */
    private String upload;
    /** The login dialog that a site's request opened (auth:host), until the site gets an answer. */
    private Dialog authDialog;
    /** What a page or its site got from the app, printed with the news. */
    private final List<String> pageNews = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.startServer();
        for (String account : split(System.getProperty("start.account", ""), ",")) {
            String[] parts = account.split(":", 2);
            server.addAccount(parts[0], parts[1], "enterprise", "1");
        }
        String[] vpn = System.getProperty("start.vpn", "").split(":");
        if (vpn.length == 3) {
            server.policy().setVpn(vpn[0], vpn[1], "", vpn[2]);
        }
        if (System.getProperty("start.whitelist") != null) {
            server.policy().setWhitelist(System.getProperty("start.whitelist").split(","));
        }
        server.policy().setBlacklist(split(System.getProperty("start.blacklist", ""), ",").toArray(new String[0]));
        for (String rule : split(System.getProperty("start.dlp", ""), ",")) {
            String[] parts = rule.split(":", 3);
            server.policy().setDataLossPrevention(parts[0], parts[1], parts[2].split("\\|"));
        }
        for (String verdict : split(System.getProperty("start.verdicts", ""), ",")) {
            String[] parts = verdict.split(":", 3);
            server.setAppVerdict(parts[0], parts[1], parts.length > 2 ? parts[2] : "");
        }
        for (String app : split(System.getProperty("start.catalog", ""), ",")) {
            String[] parts = app.split(":", 5);
            String url = parts.length > 4 ? parts[4] : "";
            if (parts[0].equals("delete")) {
                server.addAppToDelete(parts[1], parts[2], parts[3], url);
            } else {
                server.addAppToInstall(parts[1], parts[2], parts[3], url);
            }
        }
        if (System.getProperty("start.autolock") != null) {
            server.policy().setAutolock(true, Long.getLong("start.autolock"));
        }
        String[] risk = System.getProperty("start.risk", "").split(":");
        if (risk.length == 2) {
            server.setRiskThresholds(Integer.parseInt(risk[0]), Integer.parseInt(risk[1]));
        }
        if (System.getProperty("start.printers") != null) {
            File spool = System.getProperty("print.spool.dir") != null ? new File(System.getProperty("print.spool.dir"))
                    : Files.createTempDirectory("print-spool").toFile();
            for (String printer : split(System.getProperty("start.printers"), ",")) {
                new File(spool, printer).mkdirs();
            }
            System.setProperty("print.spool.dir", spool.getPath());
            System.out.println("print stand-in: printers are the folders of " + spool);
        }
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device();
        List<String> steps = new ArrayList<>(split(System.getProperty("start.taps", ""), ","));
        long quietLimit = Long.getLong("start.quietMillis", 8000L);
        long stepMillis = Long.getLong("start.stepMillis", 1000L);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        live.add(Robolectric.buildActivity(ScrSplash.class, launch).setup());
        splash = current = live.get(0).get();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietLimit) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            boolean changed = runServices() | startActivities() | settleActivities() | showDialogs() | showNews();
            String now = describe(current);
            if (!now.equals(shown)) {
                shown = now;
                printScreen();
                changed = true;
            }
            if (changed) {
                quietSince = System.currentTimeMillis();
            } else if (!steps.isEmpty() && System.currentTimeMillis() - quietSince >= stepMillis && step(steps.get(0))) {
                steps.remove(0);
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("== quiet for " + quietLimit + " ms: start ends on "
                + (current == null ? "no screen" : current.getClass().getSimpleName())
                + (steps.isEmpty() ? "" : "; steps not taken: " + steps));
        if (System.getProperty("start.printers") != null) {
            for (String printer : split(System.getProperty("start.printers"), ",")) {
                System.out.println("print jobs of " + printer + ": "
                        + Arrays.toString(new File(System.getProperty("print.spool.dir"), printer).list()));
            }
        }
    }

    /**
     * The device: Wi-Fi with DHCP data, external storage mounted with room, the Google account of
     * -Dstart.googleAccount=name (with a cloud-print token), and the VPN app of -Dstart.vpnApp.
     */
    private void device() {
        TestHost.device();
        // The system log's reports of unclosed cursors are not the screens' business.
        CloseGuard.setReporter((message, allocationSite) -> { });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        String google = System.getProperty("start.googleAccount");
        if (google != null) {
            Account account = new Account(google, "com.google");
            shadowOf(AccountManager.get(app)).addAccount(account);
            AccountManager.get(app).setAuthToken(account, "cloudprint", "cloudprint-token-" + google);
        }
        if ("openvpn".equals(System.getProperty("start.vpnApp"))) {
            VpnAppStandIn.install(app);
        } else if ("anyconnect".equals(System.getProperty("start.vpnApp"))) {
            VpnAppStandIn.installAnyConnect(app);
        }
    }

    // ---- the device: services, activities, other apps -------------------------------------

    /** Runs each service of the app that the app starts (create once, then onStartCommand), and ends those that stop. */
    private boolean runServices() throws Exception {
        boolean ran = false;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = next.getComponent();
            ResolveInfo resolved = component == null ? app.getPackageManager().resolveService(next, 0) : null;
            if (resolved != null) {
                component = new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
            }
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("-> service of another app: " + next);
                continue;
            }
            String name = component.getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                services.put(name, service);
                startIds.put(name, 0);
            }
            System.out.println("-> service " + name.substring(name.lastIndexOf('.') + 1) + action(next));
            startIds.put(name, startIds.get(name) + 1);
            service.withIntent(next).startCommand(0, startIds.get(name));
            ran = true;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            Service service = services.get(name).get();
            int stopId = shadowOf(service).getStopSelfId();
            if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == startIds.get(name))) {
                services.remove(name).destroy();
            }
        }
        return ran;
    }

    /** Destroys the activities that finished; when the front one did, the one below comes to the front. */
    private boolean settleActivities() {
        boolean changed = false;
        for (ActivityController<? extends Activity> each : new ArrayList<>(live)) {
            Activity activity = each.get();
            if (!activity.isFinishing()) {
                continue;
            }
            live.remove(each);
            boolean wasStopped = stopped.remove(activity);
            if (!wasStopped) {
                each.pause();
            }
            Object[] caller = callers.remove(activity);
            if (caller != null && !((Activity) caller[0]).isFinishing()) {
                System.out.println("-> result " + shadowOf(activity).getResultCode() + " to " + caller[0].getClass().getSimpleName());
                shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (activity == current) {
                current = live.isEmpty() ? null : live.get(live.size() - 1).get();
                if (current != null && stopped.remove(current)) {
                    live.get(live.size() - 1).restart().resume();
                }
                shown = null;
                changed = true;
            }
            if (!wasStopped) {
                each.stop();
            }
            each.destroy();
        }
        return changed;
    }

    /** Brings up each activity the app starts; an activity of another app answers as answer() does. */
    private boolean startActivities() throws Exception {
        boolean started = false;
        while (startNext()) {
            started = true;
        }
        return started;
    }

    private boolean startNext() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        // Robolectric lists every start a second time with its request code (-1 without one).
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        int requestCode = request == null ? -1 : request.requestCode;
        ComponentName component = next.getComponent();
        ResolveInfo resolved = component == null ? app.getPackageManager().resolveActivity(next, 0) : null;
        if (resolved != null) {
            component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            answer(next, requestCode);
            return true;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        System.out.println("-> start " + type.getSimpleName() + extras(next));
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> each : live) {
            existing = each.get().getClass() == type && !each.get().isFinishing() ? each : existing;
        }
        int flags = next.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (clearTop) {
            // As Android does: the activities above it finish, and it takes the intent or is made anew.
            for (ActivityController<? extends Activity> each : live.subList(live.indexOf(existing) + 1, live.size())) {
                each.get().finish();
            }
        }
        boolean reused = existing != null && (clearTop ? singleTop
                : (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 || singleTop && existing.get() == current);
        if (clearTop && !reused) {
            existing.get().finish();
        }
        existing = reused ? existing : null;
        // The front activity (the last live one) is paused, and stopped once the other is up.
        ActivityController<? extends Activity> front = current == null ? null : live.get(live.size() - 1);
        Activity below = current;
        boolean covered = front != null && front != existing && !below.isFinishing();
        if (covered) {
            front.pause();
        }
        if (existing != null) {
            live.remove(existing);
            live.add(existing);
            existing.newIntent(next);
            if (stopped.remove(existing.get())) {
                existing.restart().resume();
            }
            current = existing.get();
        } else {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            live.add(controller);
            current = controller.get();
            if (requestCode >= 0 && below != null) {
                callers.put(current, new Object[] {below, next});
            } else if ((flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && callers.containsKey(below)) {
                callers.put(current, callers.remove(below));
            }
        }
        if (covered) {
            front.stop();
            stopped.add(below);
        }
        shown = null;
        return true;
    }

    /**
     * Another app (the system's device-admin, password or account screens, a store...) answers a
     * request for a result: OK for the actions listed in -Dstart.ok=action,..., and the account
     * chooser with the account of -Dstart.googleAccount; else cancelled. When the system's
     * device-admin screen is answered OK, the requested admin is made active and told so.
     */
    private void answer(Intent request, int requestCode) {
        String google = System.getProperty("start.googleAccount");
        boolean chooser = request.getComponent() != null
                && request.getComponent().getClassName().equals("android.accounts.ChooseTypeAndAccountActivity");
        boolean ok = split(System.getProperty("start.ok", ""), ",").contains(request.getAction()) || chooser && google != null;
        System.out.println("-> intent to another app:" + (request.getAction() != null ? " " + request.getAction()
                : request.getComponent() != null ? " " + request.getComponent().getClassName() : "")
                + (request.getData() == null ? "" : " " + request.getData()));
        if (requestCode < 0 || current == null) {
            return;
        }
        Intent result = new Intent();
        if (upload != null && Intent.ACTION_CHOOSER.equals(request.getAction())) {
            ok = true;
            result.setData(Uri.fromFile(new File(upload)));
        }
        if (ok && chooser) {
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, google).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        }
        if (ok && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(request.getAction())) {
            ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        }
        System.out.println("   (answered " + (ok ? "OK" : "cancelled") + ")");
        shadowOf(current).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    // ---- the steps ----------------------------------------------------------------------

    /** Takes the step if it can be taken now (its view shows, its notification is there...). */
    private boolean step(String step) throws Exception {
        int colon = step.indexOf(':');
        String kind = colon > 0 ? step.substring(0, colon) : step;
        String arg = colon > 0 ? step.substring(colon + 1) : "";
        // A touch reaches the front activity when no dialog covers it.
        boolean onScreen = openDialog() == null;
        boolean taken;
        switch (kind) {
            case "dialog":
                taken = tapDialogButton(arg);
                break;
            case "row":
                taken = tapRow(arg);
                break;
            case "menu":
                taken = pickMenuItem(arg);
                break;
            case "go":
                View field = find(arg);
                taken = field instanceof TextView;
                if (taken) {
                    ((TextView) field).onEditorAction(EditorInfo.IME_ACTION_GO);
                }
                break;
            case "back":
                taken = pressBack();
                break;
            case "push":
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
                for (String extra : arg.split(";")) {
                    String[] pair = extra.split("=", 2);
                    push.putExtra(pair[0], pair[1]);
                }
                app.sendBroadcast(push);
                taken = true;
                break;
            case "installed":
            case "removed":
                taken = packageChanged(arg, kind.equals("installed"));
                break;
            case "notification":
                taken = tapNotification(Integer.parseInt(arg));
                break;
            case "loaded":
                taken = pageLoaded();
                break;
            case "download":
                WebView page = page();
                taken = page != null && shadowOf(page).getDownloadListener() != null;
                if (taken) {
                    String type = URLConnection.guessContentTypeFromName(arg);
                    shadowOf(page).getDownloadListener().onDownloadStart(arg, "Mozilla/5.0", null,
                            type == null ? "application/octet-stream" : type, -1);
                }
                break;
            case "auth":
                taken = askLogin(arg);
                break;
            case "upload":
                page = page();
                taken = page != null && shadowOf(page).getWebChromeClient() != null;
                if (taken) {
                    upload = arg;
                    shadowOf(page).getWebChromeClient().onShowFileChooser(page, files -> {
                        upload = null;
                        pageNews.add("== the page got: " + (files == null ? "no file" : Arrays.toString(files)));
                    }, null);
                }
                break;
            default:
                taken = step.contains("=") ? type(step) : tap(step);
                touched(taken && onScreen);
                return taken;
        }
        if (taken) {
            System.out.println("(" + step + ")");
        }
        touched(taken && onScreen && (kind.equals("row") || kind.equals("go")));
        return taken;
    }

    /** A touch of the screen reaches the front activity as Activity.dispatchTouchEvent tells it (Back's key does so itself). */
    private void touched(boolean byTouch) {
        if (byTouch && current != null) {
            current.onUserInteraction();
        }
    }

    /** What the user can touch now: the open dialog's window, then the front activity's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (current != null && current.getWindow() != null) {
            roots.add(current.getWindow().getDecorView());
        }
        return roots;
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View root : roots()) {
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** Types into a field of the open dialog or screen: id=text; the text @mail is the last code or password mailed. */
    private boolean type(String entry) {
        String[] parts = entry.split("=", 2);
        View view = find(parts[0]);
        if (view instanceof EditText) {
            ((EditText) view).setText(parts[1].equals("@mail") ? mailed : parts[1]);
            System.out.println("(typed into " + parts[0] + ")");
            return true;
        }
        return false;
    }

    private boolean tap(String name) {
        View view = find(name);
        if (view != null && view.isEnabled()) {
            System.out.println("(tap " + name + ")");
            view.performClick();
            return true;
        }
        return false;
    }

    private static boolean tapDialogButton(String which) {
        Dialog dialog = openDialog();
        int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(button) != null) {
            ((AlertDialog) dialog).getButton(button).performClick();
            return true;
        }
        return false;
    }

    /** row:Text taps the list row that shows Text; row:Text/button taps the row's view of that id or text. */
    private boolean tapRow(String arg) {
        String[] parts = arg.split("/", 2);
        for (View root : roots()) {
            for (AbsListView list : lists(root, new ArrayList<>())) {
                Adapter adapter = list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    View row = row(list, i);
                    if (!texts(row, new ArrayList<>()).contains(parts[0])) {
                        continue;
                    }
                    if (parts.length == 1) {
                        list.performItemClick(row, i, adapter.getItemId(i));
                        return true;
                    }
                    View button = findIn(row, parts[1]);
                    if (button != null) {
                        button.performClick();
                    }
                    return button != null;
                }
            }
        }
        return false;
    }

    private View findIn(View view, String idOrText) {
        if (view.getId() > 0 && idOrText.equals(entryName(view))
                || view instanceof TextView && idOrText.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findIn(((ViewGroup) view).getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<AbsListView> lists(View view, List<AbsListView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof AbsListView) {
            found.add((AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Row i as laid out, or as its adapter makes it where Robolectric laid out only the rows that fit. */
    private static View row(AbsListView list, int i) {
        int child = i - list.getFirstVisiblePosition();
        return child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : list.getAdapter().getView(i, null, list);
    }

    private boolean pickMenuItem(String idName) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu == null || !shadowOf(menu).isShowing() ? null
                : menu.getMenu().findItem(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (item != null) {
            menu.dismiss();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        return item != null;
    }

    /** Back goes to the open dialog, else to the front activity, as a key press and release. */
    private boolean pressBack() {
        Dialog dialog = openDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(event);
            } else if (current != null) {
                current.dispatchKeyEvent(event);
            }
        }
        return true;
    }

    /** Installs or removes the package as the system does, and tells the app's receivers of that action. */
    private boolean packageChanged(String pkg, boolean installed) throws Exception {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        } else {
            shadowOf(app.getPackageManager()).removePackage(pkg);
        }
        String action = installed ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED;
        // Robolectric does not match a filter's package scheme: each receiver of the action is named.
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS);
        for (ActivityInfo receiver : self.receivers) {
            ComponentName component = new ComponentName(app, receiver.name);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(component)) {
                if (filter.hasAction(action)) {
                    app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).setComponent(component));
                }
            }
        }
        return true;
    }

    private boolean tapNotification(int id) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        if (notification == null || notification.contentIntent == null) {
            return false;
        }
        notification.contentIntent.send();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(id);
        }
        return true;
    }

    /** The page shown in the front screen's browser view. */
    private WebView page() {
        return current == null ? null : findPage(current.getWindow().getDecorView());
    }

    private static WebView findPage(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findPage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page reports that it loaded, as the WebView does to its client, with the page given a size. */
    private boolean pageLoaded() {
        WebView page = page();
        if (page == null || page.getUrl() == null) {
            return false;
        }
        page.setMinimumWidth(800);
        page.setMinimumHeight(1000);
        if (shadowOf(page).getWebViewClient() != null) {
            shadowOf(page).getWebViewClient().onPageStarted(page, page.getUrl(), null);
            shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        }
        if (shadowOf(page).getWebChromeClient() != null) {
            shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        }
        return true;
    }

    /** The page's site asks for a login for the host, as the WebView asks its client; what the site gets is printed. */
    private boolean askLogin(String host) {
        WebView page = page();
        if (page == null || shadowOf(page).getWebViewClient() == null) {
            return false;
        }
        Dialog before = openDialog();
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                pageNews.add("== the site " + host + " got: user " + user + ", password " + password);
                authDialog = null;
            }
        }, host, host);
        // Without a dialog the app answered the site at once, with the credentials it keeps.
        authDialog = openDialog() != before ? openDialog() : null;
        return true;
    }

    // ---- what is printed --------------------------------------------------------------

    private static List<String> split(String list, String by) {
        return list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split(by));
    }

    private static String action(Intent intent) {
        return intent.getAction() == null ? "" : " " + intent.getAction();
    }

    private static String extras(Intent intent) {
        return intent.getExtras() == null ? "" : " " + new ArrayList<>(intent.getExtras().keySet());
    }

    /** Dialogs and popup menus as they open. */
    private boolean showDialogs() {
        boolean changed = false;
        Dialog dialog = openDialog();
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            printDialog(dialog);
            changed = true;
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        if (menu != null && menu != lastMenu && shadowOf(menu).isShowing()) {
            lastMenu = menu;
            System.out.println("== menu");
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                System.out.println("   [menu:" + app.getResources().getResourceEntryName(item.getItemId()) + "] " + item.getTitle());
            }
            changed = true;
        }
        return changed;
    }

    /** Toasts, notifications, the stand-in's mail and a login dialog closed unanswered, as they come. */
    private boolean showNews() {
        boolean changed = false;
        if (authDialog != null && !authDialog.isShowing()) {
            pageNews.add("== the site got: cancelled (the page stopped loading)");
            authDialog = null;
        }
        for (String news : pageNews) {
            System.out.println(news);
            changed = true;
        }
        pageNews.clear();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification each : shadowOf(manager).getActiveNotifications()) {
            Notification n = each.getNotification();
            changed |= once("notification " + each.getId(), "== notification " + each.getId() + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (ComponentName admin : dpm.getActiveAdmins() == null ? new ArrayList<ComponentName>() : dpm.getActiveAdmins()) {
            if (dpm.getPasswordQuality(admin) != 0 || dpm.getPasswordMinimumLength(admin) != 0) {
                changed |= once("policy", "== device policy: password quality 0x" + Integer.toHexString(dpm.getPasswordQuality(admin))
                        + ", minimum length " + dpm.getPasswordMinimumLength(admin));
            }
        }
        if (((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
            changed |= once("keyguard", "== device: screen locked");
        }
        for (standin.server.Account account : server.accounts()) {
            if (account.tempPassword != null
                    && once("temp " + account.email, "== mail to " + account.email + ": temporary password " + account.tempPassword)) {
                mailed = account.tempPassword;
                changed = true;
            }
            if (account.resetCode != null
                    && once("reset " + account.email, "== mail to " + account.email + ": reset code " + account.resetCode)) {
                mailed = account.resetCode;
                changed = true;
            }
        }
        return changed;
    }

    /** Prints the line when it differs from the last one printed under the key. */
    private boolean once(String key, String line) {
        if (line.equals(shownOnce.put(key, line))) {
            return false;
        }
        System.out.println(line);
        return true;
    }

    private void printScreen() {
        System.out.println("== " + (current == null ? "no screen: the app is closed"
                : current.getClass().getSimpleName() + (current.isFinishing() ? " (finishing)" : "")));
        System.out.print(shown);
    }

    private String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity != null && activity.getWindow() != null) {
            walk(activity.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private String entryName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private void walk(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && !entryName(view).isEmpty() ? entryName(view) + " " : "";
        if (view instanceof Button) {
            out.append("   [").append(id).append("button] ").append(((Button) view).getText())
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof EditText) {
            CharSequence text = ((EditText) view).getText().length() > 0 ? ((EditText) view).getText() : ((EditText) view).getHint();
            out.append("   [").append(id).append("field] ").append(text).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            out.append("   [").append(id).append("page] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view.isClickable() && !id.isEmpty()) {
            out.append("   [").append(id.trim()).append("]\n");
        }
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append("   [row ").append(i).append("]\n");
                walk(row(list, i), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), out);
            }
        }
    }

    private void printDialog(Dialog dialog) {
        System.out.println("== dialog");
        if (!(dialog instanceof AlertDialog)) {
            StringBuilder out = new StringBuilder();
            walk(dialog.getWindow().getDecorView(), out);
            System.out.print(out);
            return;
        }
        AlertDialog alert = (AlertDialog) dialog;
        CharSequence message = shadowOf(alert).getMessage();
        System.out.println("   " + shadowOf(alert).getTitle() + (message == null ? "" : ": " + message));
        StringBuilder out = new StringBuilder();
        for (View part : new View[] {alert.findViewById(android.R.id.custom), alert.getListView()}) {
            if (part != null) {
                walk(part, out);
            }
        }
        System.out.print(out);
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("   [" + (which == AlertDialog.BUTTON_POSITIVE ? "dialog:positive"
                        : which == AlertDialog.BUTTON_NEGATIVE ? "dialog:negative" : "dialog:neutral")
                        + "] " + button.getText());
            }
        }
    }
}
