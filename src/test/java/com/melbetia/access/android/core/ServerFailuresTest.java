package com.melbetia.access.android.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.network.ServerCommunicator;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A server whose certificate the app does not trust (8), a server that is down (5), no network (2). */
@RunWith(RobolectricTestRunner.class)
public class ServerFailuresTest {

    private static HttpsServer untrusted;

    @BeforeClass
    public static void untrustedServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(0), new Date(4102444800000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("tls", pair.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "pw".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        untrusted = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        untrusted.setHttpsConfigurator(new HttpsConfigurator(ctx));
        untrusted.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        untrusted.start();
        TestHost.startServer();
        System.setProperty("marble.server.host", "127.0.0.1:" + untrusted.getAddress().getPort() + "/");
    }

    @Test
    public void failuresBecomeTheirProgressCodes() {
        Map<Integer, Operation> results = TestHost.recordResults();
        ServerCommunicator communicator = ServerCommunicator.getInstance();

        communicator.sendOperationNow(0, new Object[] {TestHost.ACTIVATION_CODE});
        assertEquals(8, results.remove(0).getProgress());

        untrusted.stop(0);
        communicator.sendOperationNow(0, new Object[] {TestHost.ACTIVATION_CODE});
        assertEquals(5, results.remove(0).getProgress());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        communicator.sendOperationNow(0, new Object[] {TestHost.ACTIVATION_CODE});
        assertEquals(2, results.remove(0).getProgress());
    }
}
