package com.melbetia.access.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.utils.CustomXMLParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Device;

/** Round trips through the app's ServerCommunicator to the stand-in server, as progress codes. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void anOkReplyCarriesTheFieldItsCallerReadsAndAnErrorReplyItsText() {
        Map<Integer, Operation> results = TestHost.recordResults();

        ServerCommunicator.getInstance().sendOperationNow(0, new Object[] {TestHost.ACTIVATION_CODE});
        Operation ok = results.remove(0);
        assertEquals(1, ok.getProgress());
        assertEquals(TestHost.ACTIVATION_CODE,
                CustomXMLParser.getInstance().getElementContent((String) ok.getResult(), "activation_code"));

        ServerCommunicator.getInstance().sendOperationNow(0, new Object[] {"not-a-code"});
        Operation refused = results.remove(0);
        assertEquals(3, refused.getProgress());
        assertTrue(refused.getMessage().length() > 0);
        assertEquals(CustomXMLParser.getInstance().getElementContent((String) refused.getResult(), "error"),
                refused.getMessage());
    }

    @Test
    public void aReportMadeWithoutNetworkIsStoredAndSentWhenTheQueueStartsAgain() {
        TestHost.activate();
        Device device = TestHost.server.device(TestHost.server.lastParams("generate_certificates").get("cn"));
        // The activation's last report is let reach the server first, so that this one heads the
        // queue; and only this report's ends count.
        assertTrue(TestHost.waitFor(() -> {
            synchronized (TestHost.server) {
                return device.events.stream().anyMatch(e -> e.containsKey("passcode_present"));
            }
        }, 20000));
        List<Operation> lowReports = new CopyOnWriteArrayList<>();
        ChainRegistry.getChain(3).addHandler((task, param) -> {
            if (task == 54 && param instanceof Operation
                    && String.valueOf(((Operation) param).getArgs()[0]).contains("LOW")) {
                lowReports.add((Operation) param);
            }
            return 2;
        }, 5000);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        DeviceReporter.getInstance().sendReport(2, "LOW");
        assertTrue(TestHost.waitFor(() -> !lowReports.isEmpty(), 20000));
        assertEquals(2, lowReports.get(0).getProgress());

        // Back online, the queue starts again from the operations it stored.
        shadowOf(cm).setActiveNetworkInfo(online);
        ServerCommunicator.getInstance().stop();
        ServerCommunicator.getInstance().start();
        assertTrue("the stored report reaches the server", TestHost.waitFor(() -> {
            synchronized (TestHost.server) {
                return device.events.stream().anyMatch(e -> "LOW".equals(e.get("battery_status")));
            }
        }, 20000));
    }
}
