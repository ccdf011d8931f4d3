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
import com.melbetia.access.android.utils.CustomXMLParser;

import java.util.Map;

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
        Map<Integer, Operation> results = TestHost.recordResults();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        DeviceReporter.getInstance().sendReport(2, "LOW");
        assertTrue(TestHost.waitFor(() -> results.containsKey(54), 20000));
        assertEquals(2, results.get(54).getProgress());

        // Back online, the queue starts again from the operations it stored.
        shadowOf(cm).setActiveNetworkInfo(online);
        ServerCommunicator.getInstance().stop();
        ServerCommunicator.getInstance().start();
        assertTrue("the stored report reaches the server", TestHost.waitFor(() -> {
            synchronized (TestHost.server) {
                return device.events.stream().anyMatch(e -> "LOW".equals(e.get("battery_status")));
            }
        }, 10000));
    }
}
