// Stand-in for the management server the app talks to (not the real server, which is not rebuilt).
package standin.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the management server the app activates against, signs in to, fetches its policy
 * from and reports to. Not the real server: it keeps its state in memory, is seeded through the
 * plain Java methods below, and computes every reply from what it was sent and what it keeps.
 *
 * HTTPS on 127.0.0.1 with the certificate in keys.p12. Every path ServerCommunicator.getUrl
 * builds takes a POST whose form body is request=&lt;URL-encoded XML&gt;; the reply is HTTP 200
 * with &lt;response&gt;&lt;result_code&gt;OK&lt;/result_code&gt;fields&lt;/response&gt;, or
 * result_code FAIL with &lt;error&gt;. Every path except validate_activation_code and
 * generate_certificates needs a client certificate issued by this server's CA (403 otherwise).
 * REFRESH_PATH answers the empty-body POST of opcode 79 with an empty 200. The PHP pages
 * (/gcm_php_server/*.php) are only recorded, on this port and on the plain HTTP phpPort().
 */
public class StandInServer {

	public static final String REFRESH_PATH = "/appscan/";
	private static final Set<String> OPEN = Set.of("updc/software/validate_activation_code",
		    "updc/software/generate_certificates");
	private static final SecureRandom random = new SecureRandom();

	private final Pki pki;
	private final HttpsServer https;
	private final HttpServer http;
	private final ExecutorService executor;
	private final Policy policy = new Policy();
	private final Set<String> activationCodes = new LinkedHashSet<>();
	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final Map<String, Integer> riskRules = new LinkedHashMap<>();
	private int riskWarnAt = 50;
	private int riskDenyAt = 100;
	private final List<Map<String, Object>> appsToInstall = new ArrayList<>();
	private final List<Map<String, Object>> appsToDelete = new ArrayList<>();
	private final List<String> revokeReasons = new ArrayList<>();
	private final Map<String, String[]> appVerdicts = new LinkedHashMap<>();
	private final Set<String> heldVerdicts = new LinkedHashSet<>();
	private final Map<String, String> policyData = new LinkedHashMap<>();
	private byte[] licenseKey;
	private String latestVersion;
	private boolean forceUpgrade;
	private final List<String> operations = new ArrayList<>();
	private final Map<String, Map<String, String>> lastParams = new LinkedHashMap<>();
	private final List<Map<String, String>> phpPosts = new ArrayList<>();
	private int refreshCount;

	private StandInServer(int port) throws Exception {
		pki = new Pki();
		char[] pass = Pki.P12_PASSWORD.toCharArray();
		KeyStore tls = KeyStore.getInstance("PKCS12");
		tls.load(null, null);
		tls.setKeyEntry("tls", pki.keys.getKey("tls", pass), pass, new Certificate[] { pki.tlsCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(tls, pass);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", pki.caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		riskRules.put("jail_broken=1", 100);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setWantClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-server");
			t.setDaemon(true);
			return t;
		});
		for (HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/", this::handle);
			s.setExecutor(executor);
			s.start();
		}
	}

	/** Starts on 127.0.0.1; port 0 takes any free port. */
	public static StandInServer start(int port) throws Exception {
		return new StandInServer(port);
	}

	/** Runs the server alone: [port [activation codes...]]. */
	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i < args.length; i++) {
			s.addActivationCode(args[i]);
		}
		System.out.println("stand-in server on " + s.baseUrl() + " (PHP pages on port " + s.phpPort() + ")");
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return https.getAddress().getPort();
	}

	/** The plain HTTP port that records the PHP pages. */
	public int phpPort() {
		return http.getAddress().getPort();
	}

	/** "https://127.0.0.1:PORT/", the form primaryHost / serviceHost take after "https://". */
	public String baseUrl() {
		return "https://" + https.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
	}

	/** The URL for opcode 79. */
	public String refreshUrl() {
		return baseUrl() + REFRESH_PATH.substring(1);
	}

	// ---- seeding and read-back -------------------------------------------------------------

	public synchronized void addActivationCode(String code) {
		activationCodes.add(code);
	}

	/**
	 * Adds an account; the server makes its salt and stores doubleHash(plainPassword, salt). A null
	 * password leaves the account without one (check_user_by_email then answers auto_enroll).
	 */
	public synchronized Account addAccount(String email, String plainPassword, String accountType, String userId) {
		Account a = newAccount(email, accountType, userId);
		if (plainPassword != null) {
			a.pwdHash = doubleHash(plainPassword, a.salt);
		}
		return a;
	}

	public synchronized Policy policy() {
		return policy;
	}

	public synchronized Device device(String cn) {
		return devices.get(cn);
	}

	/** Every account, in the order made (what was mailed to them can be read off them). */
	public synchronized List<Account> accounts() {
		return new ArrayList<>(accounts);
	}

	public synchronized List<Account> accounts(String email) {
		List<Account> l = new ArrayList<>();
		for (Account a : accounts) {
			if (a.email.equalsIgnoreCase(email)) {
				l.add(a);
			}
		}
		return l;
	}

	/** Points a device event or attribute scores: key "name=value", or "name" for any true value. */
	public synchronized void setRiskRule(String key, int points) {
		riskRules.put(key, points);
	}

	/** The score from which set_device_event answers WARN and DENY (ALLOW below warnAt). */
	public synchronized void setRiskThresholds(int warnAt, int denyAt) {
		riskWarnAt = warnAt;
		riskDenyAt = denyAt;
	}

	public synchronized void addAppToInstall(String name, String packageName, String sourceType, String downloadUrl) {
		appsToInstall.add(app(name, packageName, sourceType, downloadUrl));
	}

	public synchronized void addAppToDelete(String name, String packageName, String sourceType, String downloadUrl) {
		appsToDelete.add(app(name, packageName, sourceType, downloadUrl));
	}

	/**
	 * The malware scan's verdict on a package (status one of accepted, rejected, unverified,
	 * infoNotAvailable, verificatonPending) and its malware details; unmarked packages are accepted.
	 */
	public synchronized void setAppVerdict(String packageName, String status, String malwareDetails) {
		appVerdicts.put(packageName, new String[] { status, malwareDetails });
	}

	/** Holds the package's verdict back: process_malware_scan answers verificatonPending until check_malware_scan_result gives it. */
	public synchronized void holdAppVerdict(String packageName) {
		heldVerdicts.add(packageName);
	}

	public synchronized void addRevokeReason(String reason) {
		revokeReasons.add(reason);
	}

	/** Data for fetch_policy_data by name (the app asks for active_sync); sent Base64. */
	public synchronized void setPolicyData(String name, String data) {
		policyData.put(name, data);
	}

	public synchronized void setEnterpriseLicenseKey(byte[] key) {
		licenseKey = key;
	}

	/** The newest app version: login answers newer_update_available against the version sent. */
	public synchronized void setLatestVersion(String version, boolean force) {
		latestVersion = version;
		forceUpgrade = force;
	}

	/** Operation names (last path segment) in the order received. */
	public synchronized List<String> operations() {
		return new ArrayList<>(operations);
	}

	/** The parameters of the last request to that operation, or null. */
	public synchronized Map<String, String> lastParams(String operation) {
		return lastParams.get(operation);
	}

	/** Form fields of each PHP page post, plus "page" = the file name. */
	public synchronized List<Map<String, String>> phpPosts() {
		return new ArrayList<>(phpPosts);
	}

	public synchronized int refreshCount() {
		return refreshCount;
	}

	public X509Certificate caCertificate() {
		return pki.caCert;
	}

	public X509Certificate serverCertificate() {
		return pki.tlsCert;
	}

	/** SHA-512 hex of (SHA-512 hex of password+salt)+salt, ASCII bytes, as HashUtils.doubleHashPassword. */
	public static String doubleHash(String password, String salt) {
		return sha512(sha512(password + salt) + salt);
	}

	// ---- HTTP --------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply = "";
		try {
			if (path.endsWith(".php")) {
				Map<String, String> form = form(body);
				form.put("page", path.substring(path.lastIndexOf('/') + 1));
				synchronized (this) {
					phpPosts.add(form);
				}
			} else if (path.equals(REFRESH_PATH)) {
				synchronized (this) {
					refreshCount++;
				}
			} else if (!(ex instanceof HttpsExchange)) {
				status = 404;
			} else {
				String op = path.substring(1);
				X509Certificate client = clientCertificate((HttpsExchange) ex);
				if (client == null && !OPEN.contains(op)) {
					status = 403;
					reply = "client certificate required";
				} else {
					String xml = form(body).get("request");
					synchronized (this) {
						reply = dispatch(op, elements(inner(xml == null ? "" : xml, "parameters")), client);
					}
					if (reply == null) {
						status = 404;
						reply = "unknown path " + path;
					}
				}
			}
		} catch (Exception e) {
			reply = fail("Invalid request: " + e.getMessage(), "");
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The peer certificate if this server's CA issued it, else null. */
	private X509Certificate clientCertificate(HttpsExchange ex) {
		try {
			X509Certificate c = (X509Certificate) ex.getSSLSession().getPeerCertificates()[0];
			c.verify(pki.caCert.getPublicKey());
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** Inner text of the first element of that name, or "". */
	private static String inner(String xml, String name) {
		int s = xml.indexOf("<" + name + ">");
		int e = xml.indexOf("</" + name + ">", s);
		return s < 0 || e < 0 ? "" : xml.substring(s + name.length() + 2, e);
	}

	/** The top-level elements of a fragment, name to unescaped text (nested markup kept). */
	private static Map<String, String> elements(String xml) {
		Map<String, String> m = new LinkedHashMap<>();
		int i = 0;
		while ((i = xml.indexOf('<', i)) >= 0) {
			int e = xml.indexOf('>', i);
			String name = xml.substring(i + 1, e);
			if (name.endsWith("/")) {
				m.put(name.substring(0, name.length() - 1).trim(), "");
				i = e + 1;
				continue;
			}
			int c = xml.indexOf("</" + name + ">", e);
			if (c < 0) {
				break;
			}
			m.put(name, xml.substring(e + 1, c).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				    .replace("&apos;", "'").replace("&amp;", "&"));
			i = c + name.length() + 3;
		}
		return m;
	}

	private static String ok(String fields) {
		return "<response><result_code>OK</result_code>" + fields + "</response>";
	}

	private static String fail(String error, String fields) {
		return "<response><result_code>FAIL</result_code><error>" + error + "</error>" + fields + "</response>";
	}

	private static String el(String name, Object value) {
		return Policy.el(name, value);
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static String b64(String text) {
		return b64(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String unb64(String text) {
		return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}

	// ---- operations --------------------------------------------------------------------------

	@SuppressWarnings("fallthrough")
	private String dispatch(String path, Map<String, String> p, X509Certificate client) throws Exception {
		String op = path.substring(path.lastIndexOf('/') + 1);
		operations.add(op);
		lastParams.put(op, p);
		if (path.equals("updc/software/validate_activation_code")) {
			String code = p.get("activation_code");
			return activationCodes.contains(code) ? ok(el("activation_code", code)) : fail("Invalid activation code", "");
		}
		if (path.equals("updc/software/generate_certificates")) {
			return generateCertificates(p);
		}
		Device d = devices.computeIfAbsent(IETFUtils.valueToString(X500Name.getInstance(client.getSubjectX500Principal()
			    .getEncoded()).getRDNs(BCStyle.CN)[0].getFirst().getValue()), Device::new);
		String status = el("device_status", d.status);
		Account a = d.account;
		List<Account> candidates = a != null ? List.of(a) : accounts(d.email == null ? "" : d.email);
		if (a == null && !candidates.isEmpty()) {
			a = candidates.get(0);
		}
		switch (path) {
		case "enterprise/get_policy":
			if (!activationCodes.contains(p.get("activation_code"))) {
				return fail("Invalid activation code", "");
			}
			// falls through: the same reply as get_policy_update
		case "enterprise/get_policy_update":
			readBuildInfo(d, p.get("build_info"));
			addEvents(d, p.get("event_info"));
			return ok(policy.render(pki.policyKey, d.status));
		case "enterprise/put_ikbi":
			readBuildInfo(d, p.get("build_info"));
			return ok("");
		case "enterprise/put_cryptos":
			d.activated = true;
			return ok("");
		case "enterprise/generate_openvpn_cert":
			return generateVpnCertificate(d, client);
		case "software/verify_pwd_exists":
			a = d.account;
			return ok(el("pwd_exists", a == null || a.pwdHash == null ? 0 : a.remainingAttempts <= 0 ? -1 : 1));
		case "software/create_pwd":
			if (a == null) {
				return fail("No account for this device", "");
			}
			a.pwdHash = p.get("pwd");
			return ok("");
		case "software/change_pwd": {
			String refused = checkPassword(d, a, p.get("current_pwd"));
			if (refused != null) {
				return refused;
			}
			a.pwdHash = p.get("new_pwd");
			return ok("");
		}
		case "software/login": {
			if (d.status.equals("disabled")) {
				return fail("Device disabled", status);
			}
			String refused = checkPassword(d, a, p.get("pwd"));
			if (refused != null) {
				return refused;
			}
			addEvents(d, p.get("event_info"));
			d.account = a;
			d.loggedIn = true;
			a.loginCode = randomText(24);
			return ok(el("login_code", a.loginCode) + el("remaining_attempts", a.remainingAttempts) + el("cookies", a.cookies)
				    + el("history", a.history) + updateResponse(d) + status);
		}
		case "software/get_cookies":
			return a == null ? fail("Not signed in", "") : ok(el("cookies", a.cookies));
		case "software/get_history":
			return a == null ? fail("Not signed in", "") : ok(el("history", a.history));
		case "software/upload_cookies":
		case "software/upload_history":
			if (a == null) {
				return fail("Not signed in", "");
			}
			if (p.containsKey("ecookies")) {
				a.cookies = p.get("ecookies");
			}
			if (p.containsKey("ehistory")) {
				a.history = p.get("ehistory");
			}
			return ok("");
		case "software/initiate_reset_pwd":
			if (a == null) {
				return fail("Mail Error: no e-mail address known for this device", "");
			}
			a.resetCode = String.format("%06d", random.nextInt(1000000));
			// password_* names for PolicyManager.loadPasswordPolicy; the short names too, since the
			// reply is also stored as the temporary password policy, read by loadPolicy.
			return ok(policy.passwordTags(true) + policy.passwordTags(false));
		case "software/complete_reset_pwd":
			if (a == null || a.resetCode == null || !a.resetCode.equals(p.get("confirmation_code"))) {
				return fail("Invalid confirmation code", "");
			}
			a.pwdHash = p.get("new_pwd");
			a.resetCode = null;
			a.remainingAttempts = policy.numTries();
			if ("1".equals(p.get("is_new_device"))) {
				d.account = a;
			}
			return ok("");
		case "software/get_homepage_url":
			return ok(el("url", policy.homepageUrl()));
		case "software/logout":
			d.loggedIn = false;
			if (d.account != null) {
				d.account.loginCode = null;
			}
			return ok("");
		case "sso/get_credential":
			return a == null ? fail("Not signed in", "") : ok(el("username", a.email));
		case "software/get_salt": {
			String email = p.get("email");
			if (email != null && !email.isEmpty()) {
				candidates = accounts(email);
			}
			if (candidates.isEmpty()) {
				return fail("Unknown e-mail address", status);
			}
			if (d.status.equals("disabled")) {
				return fail("Device disabled", status);
			}
			StringBuilder salts = new StringBuilder();
			for (Account c : candidates) {
				salts.append(salts.length() > 0 ? "," : "").append(c.salt);
			}
			return ok(el("salt", salts) + el("remaining_attempts", candidates.get(0).remainingAttempts) + status);
		}
		case "software/report_urls":
			d.reportedUrls.add(p.get("urls"));
			return ok("");
		// The scan and the check answer each app sent with its verdict; the other malware calls are only recorded.
		case "software/process_malware_scan":
		case "software/check_malware_scan_result":
			return ok(el("applist", b64(Json.write(verdicts(p.get("applist"), op.startsWith("check"))))));
		case "software/send_uninstall_confirmation":
		case "software/upload_app_for_malware_scan":
		case "software/send_registrationid":
			if (p.containsKey("registration_id")) {
				d.registrationId = p.get("registration_id");
				d.registrationStatus = p.get("registration_status");
			}
			return ok("");
		case "software/create_account":
			return createAccount(d, p, candidates);
		case "software/update_attribute":
			d.attributes.putAll(jsonObject(p.get("attributes")));
			return ok("");
		case "software/verify_email":
		case "software/bind_account_temp": {
			// Both start a sign-in for the e-mail and make its account when there is none (except
			// verify_email with is_new_account=0); verify_email with 1 issues the temporary password
			// unless one is outstanding (check_user_by_email mailed it).
			String email = String.valueOf(p.get("email"));
			boolean create = !path.endsWith("verify_email") || "1".equals(p.get("is_new_account"));
			if (!email.contains("@") || !create && accounts(email).isEmpty()) {
				return fail(email.contains("@") ? "Unknown e-mail address" : "Invalid e-mail address", "");
			}
			d.email = email;
			d.account = null;
			if (accounts(email).isEmpty()) {
				newAccount(email, p.getOrDefault("account_type", "enterprise"), null);
			}
			if (path.endsWith("verify_email") && create) {
				a = accounts(email).get(0);
				if (a.tempPassword == null) {
					a.tempPassword = randomText(8);
				}
			}
			return ok("");
		}
		case "software/check_tmp_pwd":
			if (a == null || a.tempPassword == null || !a.tempPassword.equals(p.get("tmp_pwd"))) {
				return fail("Invalid temporary password", "");
			}
			d.tmpVerifiedEmail = a.email;
			return ok(policy.passwordTags(false));
		case "software/resend_tmp_pwd":
			if (a == null || a.tempPassword == null) {
				return fail("No temporary password to resend", "");
			}
			a.resendCount++;
			return ok("");
		case "software/verify_account":
			return verifyAccount(d, p);
		case "software/set_admin_status":
			d.registrationId = p.get("registration_id");
			d.adminActive = "1".equals(p.get("device_admin_status"));
			return ok("");
		case "software/set_device_event":
			addEvents(d, p.get("events"));
			return ok(el("risk_score_actions", riskActions(d)));
		case "software/check_user_by_email": {
			List<Account> l = accounts(String.valueOf(p.get("email")));
			boolean existing = false;
			for (Account c : l) {
				existing |= c.pwdHash != null;
			}
			String flow = l.isEmpty() ? "new" : existing ? "existing" : "auto_enroll";
			if (!existing) {
				// The app now asks for the temporary password mailed for the new or enrolled account
				// (resend_tmp_pwd finds it by the device's e-mail).
				Account t = l.isEmpty() ? newAccount(String.valueOf(p.get("email")), "enterprise", null) : l.get(0);
				if (t.tempPassword == null) {
					t.tempPassword = randomText(8);
				}
				d.email = t.email;
			}
			return ok(el("activation_flow", flow));
		}
		case "software/fetch_app_list":
			return ok(el("apps", el("apps_to_install", b64(Json.write(appsToInstall)))
				    + el("apps_to_delete", b64(Json.write(appsToDelete)))));
		case "software/get_revoke_reason":
			return ok(el("reasons", b64(Json.write(revokeReasons))));
		case "software/get_messenger_one_time_code":
			d.oneTimeSessionId = UUID.randomUUID().toString();
			return ok(el("one_time_session_id", d.oneTimeSessionId));
		case "software/fetch_policy_data": {
			String data = policyData.get(p.get("name"));
			return data == null ? fail("No policy data named " + p.get("name"), "") : ok(el(p.get("name"), b64(data)));
		}
		case "software/get_enterprise_license_key":
			return licenseKey == null ? fail("No enterprise license key", "") : ok(el("enterprise_license_key", b64(licenseKey)));
		default:
			return null;
		}
	}

	private String generateCertificates(Map<String, String> p) throws Exception {
		String code = p.get("activation_code");
		String cn = p.get("cn");
		if (!activationCodes.contains(code)) {
			return fail("Invalid activation code", "");
		}
		if (cn == null || cn.isEmpty()) {
			return fail("cn missing", "");
		}
		X509Certificate device = pki.issue(Pki.csrKey(p.get("C_Device_CSR")), cn);
		X509Certificate browser = pki.issue(Pki.csrKey(p.get("C_Browser_CSR")), cn);
		Device d = devices.computeIfAbsent(cn, Device::new);
		d.activationCode = code;
		d.deviceCertificate = device;
		d.browserCertificate = browser;
		return ok(el("device_certificate", Pki.pem("CERTIFICATE", device.getEncoded()))
			    + el("browser_certificate", Pki.pem("CERTIFICATE", browser.getEncoded()))
			    + el("ca_certificate", Pki.pem("CERTIFICATE", pki.caCert.getEncoded()))
			    + el("server_pub_key", Pki.pem("PUBLIC KEY", pki.policyPublicKey.getEncoded())));
	}

	/** A VPN client key and certificate in a PKCS#12; its password encrypted for the device key. */
	private String generateVpnCertificate(Device d, X509Certificate client) throws Exception {
		X509Certificate deviceCert = d.deviceCertificate != null ? d.deviceCertificate : client;
		java.security.KeyPair kp = Pki.rsa();
		d.vpnCertificate = pki.issue(kp.getPublic(), d.cn + " VPN");
		d.vpnP12Password = randomText(16);
		byte[] p12 = Pki.p12(kp.getPrivate(), new Certificate[] { d.vpnCertificate, pki.caCert }, d.vpnP12Password);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, deviceCert.getPublicKey());
		byte[] secret = rsa.doFinal(d.vpnP12Password.getBytes(StandardCharsets.US_ASCII));
		return ok(el("vpn_p12_cert", b64(p12)) + el("vpn_p12_passwd", b64(secret)));
	}

	/**
	 * user_id set: one of the licensed accounts verify_account matched. Otherwise the account of
	 * the e-mail: is_new_account=1 sets its password (allowed while it has none, or after
	 * check_tmp_pwd), else the password must match.
	 */
	private String createAccount(Device d, Map<String, String> p, List<Account> candidates) {
		String userId = p.get("user_id");
		String email = p.get("email");
		Account a = null;
		if (userId != null && !userId.isEmpty()) {
			for (Account c : d.verified) {
				if (c.userId.equals(userId) && c.licensed) {
					a = c;
				}
			}
			if (a == null) {
				return fail("Account not verified", "");
			}
		} else {
			List<Account> l = email != null && !email.isEmpty() ? accounts(email) : candidates;
			if (l.isEmpty()) {
				return fail("Unknown e-mail address", "");
			}
			a = l.get(0);
			if ("1".equals(p.get("is_new_account"))) {
				if (a.pwdHash != null && !a.email.equalsIgnoreCase(d.tmpVerifiedEmail)) {
					return fail("Password already set", "");
				}
				a.pwdHash = p.get("pwd");
				a.tempPassword = null;
				a.remainingAttempts = policy.numTries();
			} else {
				String refused = checkPassword(d, a, p.get("pwd"));
				if (refused != null) {
					return refused;
				}
			}
		}
		d.account = a;
		d.email = a.email;
		d.loggedIn = true;
		a.loginCode = randomText(24);
		return ok(el("login_code", a.loginCode) + el("device_status", d.status));
	}

	/** pwd_list: one hash per salt get_salt gave; the accounts whose hash is in it are listed. */
	private String verifyAccount(Device d, Map<String, String> p) {
		String email = p.get("email");
		List<String> hashes = Arrays.asList(String.valueOf(p.get("pwd_list")).split(","));
		StringBuilder licensed = new StringBuilder();
		StringBuilder unlicensed = new StringBuilder();
		int unmatched = 0;
		d.verified.clear();
		for (Account a : accounts(email == null || email.isEmpty() ? String.valueOf(d.email) : email)) {
			if (a.pwdHash == null || !hashes.contains(a.pwdHash) || a.remainingAttempts <= 0) {
				unmatched++;
			} else if (a.licensed) {
				d.verified.add(a);
				licensed.append(el("account", el("user_id", a.userId) + el("account_name", a.accountName)));
			} else {
				d.verified.add(a);
				unlicensed.append(el("account", el("account_name", a.accountName) + el("support_url", a.supportUrl)
					    + el("support_email", a.supportEmail) + el("support_phone", a.supportPhone)));
			}
		}
		if (d.verified.isEmpty()) {
			return fail("Invalid password", "");
		}
		return ok(el("account_list", el("license_accounts", licensed) + el("no_license_accounts", unlicensed))
			    + el("no_account_matched_count", unmatched));
	}

	/** null when pwd is the account's hash (attempts restored); else the refusal to send. */
	private String checkPassword(Device d, Account a, String pwd) {
		if (a == null) {
			return fail("No account for this device", el("device_status", d.status));
		}
		if (a.remainingAttempts > 0 && a.pwdHash != null && a.pwdHash.equals(pwd)) {
			a.remainingAttempts = policy.numTries();
			return null;
		}
		if (a.remainingAttempts > 0) {
			a.remainingAttempts--;
		}
		return fail(a.remainingAttempts <= 0 ? "Account locked" : "Invalid password",
			    el("remaining_attempts", a.remainingAttempts) + el("device_status", d.status));
	}

	private Account newAccount(String email, String accountType, String userId) {
		String id = userId != null ? userId : "u" + (accounts.size() + 1);
		Account a = new Account(email, accountType, id, String.format("%016x", random.nextLong()));
		a.remainingAttempts = policy.numTries();
		accounts.add(a);
		return a;
	}

	private void readBuildInfo(Device d, String b64) {
		if (b64 != null && !b64.isEmpty()) {
			d.buildInfo.putAll(elements(unb64(b64)));
			d.productVersion = d.buildInfo.get("product_version");
		}
	}

	/** Adds the objects of a Base64 JSON array (events, event_info) to the device's events. */
	@SuppressWarnings("unchecked")
	private void addEvents(Device d, String b64) {
		if (b64 != null && !b64.isEmpty()) {
			for (Object o : (List<Object>) Json.parse(unb64(b64))) {
				if (o instanceof Map) {
					d.events.add((Map<String, Object>) o);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> jsonObject(String text) {
		return (Map<String, Object>) Json.parse(text);
	}

	/**
	 * Scores the device's latest value of every key (build info, then attributes, then events in
	 * order) against the risk rules, and answers one action for browser and messenger.
	 */
	private String riskActions(Device d) {
		Map<String, Object> state = new LinkedHashMap<>(d.buildInfo);
		state.putAll(d.attributes);
		for (Map<String, Object> e : d.events) {
			state.putAll(e);
		}
		int score = 0;
		for (Map.Entry<String, Object> e : state.entrySet()) {
			String v = String.valueOf(e.getValue());
			Integer points = riskRules.get(e.getKey() + "=" + v);
			if (points == null && !v.equals("0") && !v.equals("false") && !v.isEmpty() && !v.equals("null")) {
				points = riskRules.get(e.getKey());
			}
			score += points == null ? 0 : points;
		}
		String action = score >= riskDenyAt ? "DENY" : score >= riskWarnAt ? "WARN" : "ALLOW";
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("risk_score_based_auto_remediation_secure_browser_action", action);
		m.put("risk_score_based_auto_remediation_messenger_action", action);
		return Json.write(m);
	}

	private String updateResponse(Device d) {
		if (latestVersion == null || d.productVersion == null) {
			return "";
		}
		String[] x = latestVersion.split("\\."), y = d.productVersion.split("\\.");
		int cmp = 0;
		for (int i = 0; cmp == 0 && i < Math.max(x.length, y.length); i++) {
			String u = i < x.length ? x[i] : "0", v = i < y.length ? y[i] : "0";
			cmp = u.matches("\\d+") && v.matches("\\d+") ? Long.compare(Long.parseLong(u), Long.parseLong(v)) : u.compareTo(v);
		}
		int newer = cmp > 0 ? 1 : 0;
		return el("update_response", el("newer_update_available", newer) + el("force_upgrade", forceUpgrade ? newer : 0));
	}

	/**
	 * One {app_full_name, status, risk_details, privacy_details, malware_details} per app of the
	 * Base64 JSON list, from the verdicts set (accepted when none); a held one is pending until checked.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> verdicts(String applist, boolean check) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object o : (List<Object>) Json.parse(unb64(applist))) {
			String pkg = String.valueOf(((Map<String, Object>) o).get("app_full_name"));
			String[] v = !check && heldVerdicts.contains(pkg) ? new String[] { "verificatonPending", "" }
				    : appVerdicts.getOrDefault(pkg, new String[] { "accepted", "" });
			if (check) {
				heldVerdicts.remove(pkg);
			}
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("app_full_name", pkg);
			m.put("status", v[0]);
			m.put("risk_details", "");
			m.put("privacy_details", "");
			m.put("malware_details", v[1]);
			out.add(m);
		}
		return out;
	}

	private static Map<String, Object> app(String name, String packageName, String sourceType, String downloadUrl) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("app_name", name);
		m.put("app_package_name", packageName);
		m.put("app_source_type", sourceType);
		m.put("app_download_url", downloadUrl);
		return m;
	}

	private static String sha512(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.US_ASCII)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Letters and digits only (the app accepts a temporary password of [A-Za-z0-9 ]+). */
	private static String randomText(int length) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
