/*
 * Takes the certificate stored in the policy store as a PKCS#12 bundle with its password. It
 * returns the first Common Name value of the subject of the first certificate in the first alias's
 * chain. Any failure, such as a wrong password, missing data or no CN, is printed and yields null.
 */
package com.melbetia.access.android.security;

import com.melbetia.access.android.database.PolicyStore;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class CertificateFingerprint {

	public CertificateFingerprint() {
	}

	public static String fingerprint() {
        String fingerprint = null;
        try {
            // Load the stored PKCS#12 bundle and take the first certificate of the first alias' chain
            KeyStore p12 = KeyStore.getInstance("pkcs12");
            String password = PolicyStore.getPkcsPassword();
            byte[] p12Bytes = PolicyStore.getAuthP12();
            p12.load(new ByteArrayInputStream(p12Bytes), password.toCharArray());
            Certificate[] chain = p12.getCertificateChain((String) p12.aliases().nextElement());
            // Each chain entry is cast to X509Certificate; a non-X.509 entry throws and the method
            // returns null.
            X509Certificate[] certificates = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                certificates[i] = (X509Certificate) chain[i];
            }
            X509Certificate cert = certificates[0];
            // Bouncy Castle reads the subject's CN RDNs; [0] and getFirst() take the first CN
            // value only and ignore any others.
            fingerprint = org.bouncycastle.asn1.x500.style.IETFUtils.valueToString(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(cert).getSubject().getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.CN)[0].getFirst().getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fingerprint;
	}

}
