package com.melbetia.access.android.controller.activation;

import android.app.Activity;
import android.location.Address;
import android.location.Location;
import android.util.Base64;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.dataencryption.MasterKeyManager;
import com.melbetia.access.android.geolocation.AddressResolver;
import com.melbetia.access.android.geolocation.LocationFetcher;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.FileUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

/**
 * Activation steps: device and browser keys and CSRs, the certificate reply, the client PKCS#12,
 * policy signatures, and the activation requests sent to the server.
 */
public class Activator {

    private static Activator instance;

    private String filePath = "";

    public static Activator getInstance() {
        synchronized (Activator.class) {
            if (instance == null) {
                instance = new Activator();
            }
        }
        return instance;
    }

    public void initFilePath(String dataDir) {
        this.filePath = dataDir;
    }

    /**
     * Makes the device and browser key pairs and their PEM CSRs (CN = a new common name), written to
     * the CSR files CsrCreatorThread reads; the private keys go to cdevicekey.pem / cbrowserkey.pem.
     */
    public boolean isRequestGenerated() {
        try {
            String commonName = UUID.randomUUID().toString();
            PolicyStore.setCommonName(commonName);
            return generateRequest(commonName, this.filePath + "cdevicekey.pem", PolicyStore.csrDevicePath)
                    && generateRequest(commonName, this.filePath + "cbrowserkey.pem", PolicyStore.csrBrowserPath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean generateRequest(String commonName, String keyPath, String csrPath) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(
                new X500Name("CN=" + commonName), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        return FileUtils.writeBytes(keyPath, toPem(keyPair.getPrivate()), false)
                && FileUtils.writeBytes(csrPath, toPem(request), false);
    }

    private byte[] toPem(Object object) throws IOException {
        StringWriter out = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(out);
        writer.writeObject(object);
        writer.close();
        return out.toString().getBytes();
    }

    /**
     * op0 validate_activation_code.
     */
    public void sendStatus(String activationCode) {
        send(0, new Object[]{activationCode});
    }

    /**
     * op1 generate_certificates with the common name and the stored CSRs.
     */
    public void activate(String activationCode) {
        send(1, new Object[]{activationCode, PolicyStore.getCommonName(),
                PolicyStore.getCsrDevice(), PolicyStore.getCsrBrowser()});
    }

    /**
     * Reads the op1 reply in cert_resp.txt: the device and browser certificates are kept each with
     * the CA certificate after it (cdevice.pem / cbrowser.pem), the server public key in PolicyStore.
     */
    public int parseStoreCertificates() {
        try {
            String response = FileUtils.readText(PolicyStore.certRespPath);
            CustomXMLParser parser = CustomXMLParser.getInstance();
            String device = parser.getElementContent(response, "device_certificate").trim();
            String browser = parser.getElementContent(response, "browser_certificate").trim();
            String ca = parser.getElementContent(response, "ca_certificate").trim();
            String pubKey = parser.getElementContent(response, "server_pub_key").trim();
            if (device.equals("") || browser.equals("") || ca.equals("") || pubKey.equals("")) {
                return -1;
            }
            boolean written = FileUtils.writeBytes(this.filePath + "cdevice.pem", (device + "\n" + ca + "\n").getBytes(), false)
                    && FileUtils.writeBytes(this.filePath + "cbrowser.pem", (browser + "\n" + ca + "\n").getBytes(), false);
            PolicyStore.setPubKey(pubKey.getBytes());
            return written ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds auth.p12 (device key and certificate chain) with the client keystore password and
     * stores it in PolicyStore.
     */
    public int createPKCSFile() {
        try {
            String password = PolicyStore.getPkcsPassword();
            if (password == null || password.equals("")) {
                MasterKeyManager.getInstance().initClientKeystore();
                password = PolicyStore.getPkcsPassword();
            }
            PEMParser parser = new PEMParser(new StringReader(FileUtils.readText(this.filePath + "cdevicekey.pem")));
            PrivateKey key = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parser.readObject()).getPrivate();
            parser.close();
            Certificate[] chain = CertificateFactory.getInstance("X.509").generateCertificates(
                    new ByteArrayInputStream(FileUtils.readBytes(this.filePath + "cdevice.pem")))
                    .toArray(new Certificate[0]);
            KeyStore p12 = KeyStore.getInstance("pkcs12");
            p12.load(null, null);
            p12.setKeyEntry("device", key, password.toCharArray(), chain);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p12.store(out, password.toCharArray());
            PolicyStore.setAuthP12(out.toByteArray());
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean checkStoredSettings() {
        return PolicyStore.getAuthP12() != null && PolicyStore.getPubKey() != null;
    }

    /**
     * op68 get_policy with the device location when one is known, else op2.
     */
    public void reportLocation(final String activationCode, final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                Location location = null;
                LocationFetcher fetcher = new LocationFetcher(Main.context);
                if (fetcher.isLocationAvailable()) {
                    location = fetcher.getLastLocation();
                }
                if (location != null) {
                    Address address = AddressResolver.resolve(activity, location);
                    JSONArray locationData = DeviceReporter.buildGeoLocationArray(
                            LocationFetcher.buildLocationData(location, address));
                    ServerCommunicator.getInstance().sendOperationNow(68, new Object[]{activationCode, locationData});
                } else {
                    ServerCommunicator.getInstance().sendOperationNow(2, new Object[]{activationCode});
                }
            }
        }.start();
    }

    /**
     * Checks signed_policy (whole policy element) and signed_whitelist_hash / signed_blacklist_hash
     * (inner text of whitelist / blacklist), each Base64 SHA256withRSA by the server key.
     * 0 when every signature present verifies and no non-empty part lacks its signature.
     */
    public int configManagerUpdate(String body, String pubKeyPem) {
        try {
            String base64 = pubKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
            CustomXMLParser parser = CustomXMLParser.getInstance();
            boolean valid = verify(key, parser.getElementAt(body, "policy", 0),
                    parser.getElementContent(body, "signed_policy"));
            valid &= verify(key, parser.getElementContent(body, "whitelist"),
                    parser.getElementContent(body, "signed_whitelist_hash"));
            valid &= verify(key, parser.getElementContent(body, "blacklist"),
                    parser.getElementContent(body, "signed_blacklist_hash"));
            return valid ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private boolean verify(PublicKey key, String text, String signature) throws Exception {
        if (signature == null || signature.trim().equals("")) {
            return text == null || text.trim().equals("");
        }
        if (text == null) {
            return false;
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(text.getBytes("UTF-8"));
        return verifier.verify(Base64.decode(signature.trim(), Base64.DEFAULT));
    }

    /**
     * op15 put_cryptos.
     */
    public void clear() {
        send(15, new Object[0]);
    }

    /**
     * op4 put_ikbi.
     */
    public void reset() {
        send(4, new Object[0]);
    }

    /**
     * op62 generate_openvpn_cert.
     */
    public void refresh() {
        send(62, new Object[0]);
    }

    /**
     * op12 get_policy_update.
     */
    public void requestStatus() {
        send(12, new Object[0]);
    }

    private void send(final int opcode, final Object[] args) {
        new Thread() {
            @Override
            public void run() {
                ServerCommunicator.getInstance().sendOperationNow(opcode, args);
            }
        }.start();
    }

    /**
     * su binary on one of the usual paths: 0 when found.
     */
    public int checkRootAccessMethod1() {
        return findFile(new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"});
    }

    /**
     * busybox binary on one of the usual paths: 0 when found.
     */
    public int checkRootAccessMethod2() {
        return findFile(new String[]{"/system/bin/busybox", "/system/xbin/busybox", "/sbin/busybox", "/su/bin/busybox"});
    }

    /**
     * /system writable: 0 when a file can be created there.
     */
    public int checkRootAccessMethod3() {
        try {
            File file = new File("/system/" + UUID.randomUUID().toString());
            if (file.createNewFile()) {
                file.delete();
                return 0;
            }
        } catch (Exception e) {
            // not writable
        }
        return 1;
    }

    private int findFile(String[] paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                return 0;
            }
        }
        return 1;
    }

    public String getVPNUserName() {
        return PolicyStore.getVpnUserName();
    }

    public String getVPNPassword() {
        return PolicyStore.getVpnPkcsPass();
    }

    /**
     * The app's own key for the files it ships encrypted (the VPN profile asset), the same on every
     * install, unlike the master key.
     */
    public String getEncryptionKey() {
        return "71ab5ef5b91a91a443a6a249118ce53d236c95dc39c37ba13e2f9f1c5f1d1d35";
    }
}
