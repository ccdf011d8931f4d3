// Stand-in for the management server the app talks to (not the real server, which is not rebuilt).
package standin.server;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the management server: one device it keeps, found by the CN of its device
 * certificate (the cn sent with generate_certificates). Not the real server. Fields are public so
 * that tests can seed and read them back.
 */
public class Device {

	public final String cn;
	/** active, disabled or deleted: sent as device_status. */
	public String status = "active";
	public String activationCode;
	public X509Certificate deviceCertificate;
	public X509Certificate browserCertificate;
	public X509Certificate vpnCertificate;
	public String vpnP12Password;
	/** The e-mail of the sign-in in progress (verify_email, bind_account_temp). */
	public String email;
	/** The account this device signed in to (create_account, complete_reset_pwd on a new device). */
	public Account account;
	/** Accounts whose password matched at verify_account, open to create_account by user_id. */
	public final List<Account> verified = new ArrayList<>();
	public String tmpVerifiedEmail;
	public boolean activated;
	public boolean loggedIn;
	public String productVersion;
	public final Map<String, String> buildInfo = new LinkedHashMap<>();
	public final Map<String, Object> attributes = new LinkedHashMap<>();
	public final List<Map<String, Object>> events = new ArrayList<>();
	public final List<String> reportedUrls = new ArrayList<>();
	public String registrationId;
	public String registrationStatus;
	public Boolean adminActive;
	public String oneTimeSessionId;

	Device(String cn) {
		this.cn = cn;
	}
}
