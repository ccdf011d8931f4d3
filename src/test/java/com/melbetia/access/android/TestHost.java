package com.melbetia.access.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;

import java.security.Security;
import java.time.Duration;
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
}
