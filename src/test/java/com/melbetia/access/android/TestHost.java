package com.melbetia.access.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.ScrDeviceAdminActivity;
import com.melbetia.access.android.ui.ScrLogin;
import com.melbetia.access.android.ui.ScrSplash;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

/**
 * What the tests share: the stand-in server (one per test JVM) with the app pointed at it, the parts
 * of a device Robolectric lacks, and waiting for the app's threads and handlers.
 */
public final class TestHost {

    public static final String ACTIVATION_CODE = "xyz007abc007";
    public static StandInServer server;

    private TestHost() {
    }

    /** Starts the stand-in server and points the app at it; call from @BeforeClass. */
    public static StandInServer startServer() throws Exception {
        // A device registers BouncyCastle itself; the app's BKS truststore needs it.
        Security.addProvider(new BouncyCastleProvider());
        if (server == null) {
            server = StandInServer.start(0);
            server.addActivationCode(ACTIVATION_CODE);
            System.setProperty("marble.server.host", "127.0.0.1:" + server.port() + "/");
            System.setProperty("marble.php.host", "127.0.0.1:" + server.phpPort());
        }
        return server;
    }

    /** A device's Wi-Fi has DHCP data; Robolectric's has none. */
    public static void device() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
    }

    /**
     * Waits for the first start's migration, which reads the stored master key in the background,
     * as the app does before a setting is written.
     */
    public static boolean migrated() {
        return waitFor(() -> "Version2".equals(PolicyStore.getMigrationVal()), 20000);
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the class and creates it as Android would. */
    public static <T extends Activity> ActivityController<T> expectStarted(Class<T> type, long millis) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = nextStarted();
            while (next != null && found[0] == null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                } else {
                    next = nextStarted();
                }
            }
            return found[0] != null;
        }, millis);
        if (found[0] == null) {
            throw new AssertionError("the app did not start " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /**
     * Activates the device as the program does on a first start with the EULA accepted: splash,
     * background start (CSRs), activation against the stand-in (ops 0, 1, 2, 15, 41), ending on the
     * sign-in / sign-up screen, which is returned.
     */
    public static ActivityController<ScrUserFlowSignInSignUp> activate() {
        device();
        migrated();
        PolicyStore.setEulaAccepted(true);
        Robolectric.buildActivity(ScrSplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        expectStarted(ScrActivation.class, 20000);
        return expectStarted(ScrUserFlowSignInSignUp.class, 30000);
    }

    /** Records what the app's server calls end with: operation by opcode (events on chain 3). */
    public static Map<Integer, Operation> recordResults() {
        final Map<Integer, Operation> results = new ConcurrentHashMap<>();
        ChainRegistry.getChain(3).addHandler(new EventHandler() {
            @Override
            public int handle(int task, Object param) {
                if (param instanceof Operation) {
                    results.put(task, (Operation) param);
                }
                return 2;
            }
        }, 5000);
        return results;
    }

    /**
     * Runs the service of the class that the app last asked to start (others started before it
     * are passed over), as Android would: onCreate, then onStartCommand with its intent.
     */
    public static <T extends android.app.Service> T runStartedService(Class<T> type, long millis) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, millis);
        if (found[0] == null) {
            throw new AssertionError("the app did not start " + type.getSimpleName());
        }
        return Robolectric.buildService(type, found[0]).create().startCommand(0, 1).get();
    }

    private static final List<Activity> liveActivities = new ArrayList<>();
    private static Application tracked;

    /**
     * From now on, destroys each finished activity of the app as soon as another one resumes, as
     * Android does. Robolectric leaves finished activities alive, and their controllers would go on
     * taking the server's results from the chains. Call it before the app starts its screens (in
     * each test: Robolectric makes a new Application for each).
     */
    public static void destroyFinishedActivities() {
        if (tracked == RuntimeEnvironment.getApplication()) {
            return;
        }
        tracked = RuntimeEnvironment.getApplication();
        tracked.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                liveActivities.add(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                for (Activity other : new ArrayList<>(liveActivities)) {
                    if (other != activity && other.isFinishing() && !other.isDestroyed()) {
                        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                                .callActivityOnDestroy(other);
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                liveActivities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
    }

    /**
     * Signs in on a first start through the app's own screens: activation, then on the sign-in /
     * sign-up screen the e-mail (op65 "existing") and the password (ops 43, 21, 39, 12, 62, 4).
     * The stand-in gets the account when it has none for the e-mail. Returns the screen the
     * sign-in lands on, the device-admin screen (it then asks for device admin, or opens home).
     */
    public static ActivityController<ScrDeviceAdminActivity> signIn(String email, String password) {
        if (server.accounts(email).isEmpty()) {
            server.addAccount(email, password, "enterprise", null);
        }
        destroyFinishedActivities();
        final ScrUserFlowSignInSignUp screen = activate().get();
        ((EditText) screen.findViewById(R.id.create_ac_enterprise_inputText)).setText(email);
        screen.findViewById(R.id.create_ac_enterprise_clickButton).performClick();
        waitFor(() -> screen.getStep() == 4 && screen.findViewById(R.id.passwordText) != null, 15000);
        ((EditText) screen.findViewById(R.id.passwordText)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        return expectStarted(ScrDeviceAdminActivity.class, 30000);
    }

    /**
     * Logs in on the login screen (ScrLogin, as the app started it) with the password: ops 21,
     * 9 (or 69), 40. Returns the device-admin screen the login opens (it opens home).
     */
    public static ActivityController<ScrDeviceAdminActivity> login(ScrLogin screen, String password) {
        destroyFinishedActivities();
        waitFor(() -> screen.findViewById(R.id.passwordText) != null, 20000);
        ((EditText) screen.findViewById(R.id.passwordText)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        return expectStarted(ScrDeviceAdminActivity.class, 30000);
    }

    /**
     * Delivers a GCM push as Google Play services would: the RECEIVE broadcast with the extras
     * (name, value, ...) for the app's GCMBroadcastReceiver, then runs the GCMIntentService it
     * starts (onMessage runs on that service's worker thread).
     */
    public static void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        runStartedService(com.melbetia.access.android.GCMIntentService.class, 20000);
    }
}
