// Stand-in for the management server the app talks to (not the real server, which is not rebuilt).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Stand-in for the management server: its key material and certificate authority. Not the real
 * server. The keys live in keys.p12 beside this class (made once by main, then committed):
 * alias "tls" is the self-signed TLS certificate for 127.0.0.1, "ca" the CA that issues device,
 * browser and VPN certificates, "policy" the key pair whose signatures cover the policy and whose
 * public half goes out as server_pub_key.
 */
public class Pki {

	public static final String P12_PASSWORD = "standinKeys#2207";
	public static final String TRUSTSTORE_PASSWORD = "marbleTrust#7391";
	private static final SecureRandom random = new SecureRandom();
	/** 2020-01-01: certificates hold from then, so a machine clock behind the maker's still accepts them. */
	private static final long NOT_BEFORE = 1577836800000L;

	final KeyStore keys;
	final X509Certificate tlsCert;
	final X509Certificate caCert;
	final PrivateKey caKey;
	final PrivateKey policyKey;
	final PublicKey policyPublicKey;

	Pki() throws Exception {
		keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Pki.class.getResourceAsStream("keys.p12")) {
			keys.load(in, P12_PASSWORD.toCharArray());
		}
		tlsCert = (X509Certificate) keys.getCertificate("tls");
		caCert = (X509Certificate) keys.getCertificate("ca");
		caKey = (PrivateKey) keys.getKey("ca", P12_PASSWORD.toCharArray());
		policyKey = (PrivateKey) keys.getKey("policy", P12_PASSWORD.toCharArray());
		policyPublicKey = keys.getCertificate("policy").getPublicKey();
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048, random);
		return gen.generateKeyPair();
	}

	/**
	 * Builds a certificate for the key, signed by signerKey under the issuer name; ca marks a CA,
	 * purpose is the extended key usage of an end certificate, san an IP address or null.
	 */
	static X509Certificate certificate(X500Name issuer, PrivateKey signerKey, PublicKey key, String cn, boolean ca,
		    KeyPurposeId purpose, String san, int years) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, random).add(BigInteger.ONE),
			    new Date(NOT_BEFORE), new Date(now + years * 365L * 86400000L), new X500Name("CN=" + cn), key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		if (ca) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		}
		if (purpose != null) {
			b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
		}
		if (san != null) {
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				    new GeneralName(GeneralName.iPAddress, san), new GeneralName(GeneralName.dNSName, "localhost") }));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signerKey)));
	}

	/** A client certificate from this CA for the given key, CN = cn. */
	X509Certificate issue(PublicKey key, String cn) throws Exception {
		return certificate(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), caKey, key, cn, false,
			    KeyPurposeId.id_kp_clientAuth, null, 10);
	}

	/** The public key of a PKCS#10 request sent as PEM or as Base64 DER; its signature must verify. */
	static PublicKey csrKey(String csr) throws Exception {
		if (csr == null || csr.isEmpty()) {
			throw new IllegalArgumentException("CSR missing");
		}
		String b64 = csr.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(b64));
		if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()))) {
			throw new IllegalArgumentException("CSR signature invalid");
		}
		return req.getPublicKey();
	}

	static byte[] p12(PrivateKey key, Certificate[] chain, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("vpn", key, password.toCharArray(), chain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		return out.toByteArray();
	}

	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n"
			    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
			    + "\n-----END " + type + "-----\n";
	}

	/**
	 * Makes the key files once: args[0] the PKCS#12 written beside this class, args[1] the app's
	 * BKS truststore holding the TLS certificate.
	 */
	public static void main(String[] args) throws Exception {
		KeyPair tls = rsa(), ca = rsa(), policy = rsa();
		char[] pass = P12_PASSWORD.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		X509Certificate tlsCert = certificate(new X500Name("CN=127.0.0.1"), tls.getPrivate(), tls.getPublic(), "127.0.0.1",
			    false, KeyPurposeId.id_kp_serverAuth, "127.0.0.1", 30);
		ks.setKeyEntry("tls", tls.getPrivate(), pass, new Certificate[] { tlsCert });
		ks.setKeyEntry("ca", ca.getPrivate(), pass, new Certificate[] { certificate(new X500Name("CN=Stand-in Management CA"),
			    ca.getPrivate(), ca.getPublic(), "Stand-in Management CA", true, null, null, 30) });
		ks.setKeyEntry("policy", policy.getPrivate(), pass, new Certificate[] { certificate(new X500Name("CN=Stand-in Policy Signing"),
			    policy.getPrivate(), policy.getPublic(), "Stand-in Policy Signing", false, null, null, 30) });
		try (OutputStream out = new FileOutputStream(new File(args[0]))) {
			ks.store(out, pass);
		}
		KeyStore bks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
		bks.load(null, null);
		bks.setCertificateEntry("server", tlsCert);
		try (OutputStream out = new FileOutputStream(new File(args[1]))) {
			bks.store(out, TRUSTSTORE_PASSWORD.toCharArray());
		}
	}
}
