package com.melbetia.access.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.utils.CustomXMLParser;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
