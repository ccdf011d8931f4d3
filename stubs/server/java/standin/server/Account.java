// Stand-in for the management server the app talks to (not the real server, which is not rebuilt).
package standin.server;

/**
 * Stand-in for the management server: one user account it keeps. Not the real server. Fields
 * are public so that tests can seed and read them back.
 */
public class Account {

	public final String email;
	public final String userId;
	public final String salt;
	public String accountType;
	public String accountName;
	/** HashUtils.doubleHashPassword(password, salt) as the app sends it; null = no password yet. */
	public String pwdHash;
	public boolean licensed = true;
	public String supportUrl = "";
	public String supportEmail = "";
	public String supportPhone = "";
	public int remainingAttempts;
	/**
	 * Mailed at check_user_by_email (new or enrolled account) or verify_email with is_new_account=1;
	 * resendCount counts resend_tmp_pwd.
	 */
	public String tempPassword;
	public int resendCount;
	/** Issued by initiate_reset_pwd, used up by complete_reset_pwd. */
	public String resetCode;
	public String loginCode;
	public String cookies = "";
	public String history = "";

	Account(String email, String accountType, String userId, String salt) {
		this.email = email;
		this.accountType = accountType;
		this.userId = userId;
		this.accountName = userId;
		this.salt = salt;
	}
}
