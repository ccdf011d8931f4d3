/*
 * Turns the server policy XML into field values via loadFromXml, reading one tag at a time in a
 * fixed order. URL tags are read from inside the urls element, all others from the whole document.
 * Empty content stores a fallback: "" for text, -1 for integers, the string "-1" for
 * policy_version and "Allow" for the two login actions. The nested password_policy element is
 * saved through PolicyStore and then loaded into the shared PasswordPolicy. An exception at any
 * tag ends the method there, leaving later fields and the password policy as they were.
 */
package com.melbetia.access.android.policy.config;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.CustomXMLParser;

public class ServerPolicy 
{
	/**
	 * Text rather than int, unlike most of the policy values.
	 */
	String  policyVersion; 
	String  recoveryMessage;
	/**
	 * The integer fields below hold -1 after a load in which their tag was empty, and 0 before any
	 * load.
	 */
	int forcePasswordUpdate;
	int  allowPasswordUpdate;
	int  enableMyIk;
	int  enablePasswordManager;
	int  enablePasswordRecovery;
	int  autoUpdateSoftware;
	int  autoUpdatePolicy; 
	int  updateCancellationLimit;
	int  enableAv;
	int  enableAutolock;
	int autolockTimeoutInterval;
	String onlineBankingStartPage;
	int whitelistRemoteContent;
	int bankingPolicy;
	String enterprisePubKey;
	String logoPath;
	String iconPath;
	int passwordChanged;

	String myUrl;
	String servicesUrl;
	String supportUrl;
	String updateUrl;
	String websiteUrl;
	String sbUrl;

	/**
	 * Both start as ""; after a load that reaches them they hold the tag content or "Allow".
	 */
	String jailBrokeDeviceLoginAction = "";
	String mdmEnrollmentLoginAction = "";
	
	
	/**
	 * Returns "" before a load has reached the mdm_enrollment_login_action tag.
	 */
	public String getMdmEnrollmentLoginAction()
	{
		return mdmEnrollmentLoginAction;
	}
	public void setMdmEnrollmentLoginAction(String mdmEnrollmentLoginAction)
	{
		this.mdmEnrollmentLoginAction = mdmEnrollmentLoginAction;
	}
	
	
	
	
	public void setForcePasswordUpdate(int forcePasswordUpdate) {
		this.forcePasswordUpdate = forcePasswordUpdate;
	}


	/**
	 * Returns the parsed whitelist_remote_content value, -1 if its content was empty, or 0 before
	 * any load.
	 */
	public int getWhitelistRemoteContent() {
		return whitelistRemoteContent;
	}


	public void setPolicyVersion(String policyVersion) {
		this.policyVersion = policyVersion;
	}

	
	public void setAllowPasswordUpdate(int allowPasswordUpdate) {
		this.allowPasswordUpdate = allowPasswordUpdate;
	}
	
	/**
	 * Returns "" before a load reaches the jail_broke_device_login_action tag, and otherwise the
	 * tag content or "Allow".
	 */
	public String getJailBrokeDeviceLoginAction()
	{
		return jailBrokeDeviceLoginAction;
	}
	
	public void setRecoveryMessage(String recoveryMessage) {
		this.recoveryMessage = recoveryMessage;
	}

	public void setEnableMyIk(int enableMyIk) {
		this.enableMyIk = enableMyIk;
	}

	

	public void setSbUrl(String sbUrl) {
		this.sbUrl = sbUrl;
	}


	public void setEnablePasswordManager(int enablePasswordManager) {
		this.enablePasswordManager = enablePasswordManager;
	}


	public void setOnlineBankingStartPage(String onlineBankingStartPage) {
		this.onlineBankingStartPage = onlineBankingStartPage;
	}

	

	public void setEnablePasswordRecovery(int enablePasswordRecovery) {
		this.enablePasswordRecovery = enablePasswordRecovery;
	}

	

	public void setEnterprisePubKey(String enterprisePubKey) {
		this.enterprisePubKey = enterprisePubKey;
	}


	public void setAutoUpdateSoftware(int autoUpdateSoftware) {
		this.autoUpdateSoftware = autoUpdateSoftware;
	}


	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}


	public void setAutoUpdatePolicy(int autoUpdatePolicy) {
		this.autoUpdatePolicy = autoUpdatePolicy;
	}

	/**
	 * Returns the auto_update_policy value, with the same -1 and 0 cases as the other integer
	 * fields.
	 */
	public int getAutoUpdatePolicy() {
		return autoUpdatePolicy;
	}


	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	


	public void setUpdateCancellationLimit(int updateCancellationLimit) {
		this.updateCancellationLimit = updateCancellationLimit;
	}


	public void setMyUrl(String myUrl) {
		this.myUrl = myUrl;
	}


	public void setEnableAv(int enableAv) {
		this.enableAv = enableAv;
	}

	
	public void setServicesUrl(String servicesUrl) {
		this.servicesUrl = servicesUrl;
	}


	public void setEnableAutolock(int enableAutolock) {
		this.enableAutolock = enableAutolock;
	}


	public void setSupportUrl(String supportUrl) {
		this.supportUrl = supportUrl;
	}


	public void setAutolockTimeoutInterval(int autolockTimeoutInterval) {
		this.autolockTimeoutInterval = autolockTimeoutInterval;
	}


	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}


	public void setWhitelistRemoteContent(int whitelistRemoteContent) {
		this.whitelistRemoteContent = whitelistRemoteContent;
	}


	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}


	public void setBankingPolicy(int bankingPolicy) {
		this.bankingPolicy = bankingPolicy;
	}
	
	public void setJailBrokeDeviceLoginAction(String jailBrokeDeviceLoginAction)
	{
		this.jailBrokeDeviceLoginAction = jailBrokeDeviceLoginAction;
	}
	
	public void setPasswordChanged(int passwordChanged)
	{
		this.passwordChanged = passwordChanged;
	}
	

	/**
	 * Each call overwrites the values from the previous call tag by tag as it goes, so a call that
	 * fails partway leaves a mix of new and old values; any exception is caught and printed, not
	 * thrown to the caller.
	 */
	public void loadFromXml(String policyXml)
	{
		try{
			
			// URL tags are looked up only in this content, so a my or services tag outside urls is
			// not read: "<urls><my>a</my></urls>" gives myUrl "a".
			String urls = CustomXMLParser.getInstance().getElementContent(policyXml, "urls");
			setMyUrl(CustomXMLParser.getInstance().getElementContent(urls, "my"));
			
			String services = CustomXMLParser.getInstance().getElementContent(urls, "services");
			if(!services.equals(""))
			{
				setServicesUrl(services);
			}
			else
			{
				setServicesUrl("");
			}
			
			String sb = CustomXMLParser.getInstance().getElementContent(urls, "sb");
			if(!sb.equals(""))
			{
				setSbUrl(sb);
			}
			else
			{
				setSbUrl("");
			}
			
			String support = CustomXMLParser.getInstance().getElementContent(urls, "support");
			if(!support.equals(""))
			{
				setSupportUrl(support);
			}
			else
			{
				setSupportUrl("");
			}
			
			String update = CustomXMLParser.getInstance().getElementContent(urls, "upd");
			if(!update.equals(""))
			{
				setUpdateUrl(update);
			}
			else
			{
				setUpdateUrl("");
			}
			
			String www = CustomXMLParser.getInstance().getElementContent(urls, "www");
			if(!www.equals(""))
			{
				setWebsiteUrl(www);
			}
			else
			{
				setWebsiteUrl("");
			}
				
			
			// icon_path and logo_path are read from the top level of the document, not from urls.
			String iconPath = CustomXMLParser.getInstance().getElementContent(policyXml, "icon_path");
			if(!iconPath.equals(""))
			{
				setIconPath(iconPath);
			}
			else
			{
				setIconPath("");
			}
			
			String logo = CustomXMLParser.getInstance().getElementContent(policyXml, "logo_path");
			if(!logo.equals(""))
			{
				setLogoPath(logo);
			}
			else
			{
				setLogoPath("");
			}
			
			// Content "1" stores 1 and empty content stores -1; content such as "yes" throws
			// NumberFormatException and ends the load here, so every later field keeps its earlier
			// value.
			String passwordChanged = CustomXMLParser.getInstance().getElementContent(policyXml, "password_changed");
			if(!passwordChanged.equals(""))
			{
				setPasswordChanged(Integer.parseInt(passwordChanged));
			}
			else
			{
				setPasswordChanged(-1);
			}
			
			// enterprise_pub_key content is stored as given, with "" when it is empty.
			String pubKey = CustomXMLParser.getInstance().getElementContent(policyXml, "enterprise_pub_key");
			if(!pubKey.equals(""))
			{
				setEnterprisePubKey(pubKey);
			}
			else
			{
				setEnterprisePubKey("");
			}
			
			String bankingStartPage = CustomXMLParser.getInstance().getElementContent(policyXml, "online_banking_start_page");
			if(!bankingStartPage.equals(""))
			{
				setOnlineBankingStartPage(bankingStartPage);
			}
			else
			{
				setOnlineBankingStartPage("");
			}
			
			String recoveryMessage = CustomXMLParser.getInstance().getElementContent(policyXml, "recovery_message");
			if(!recoveryMessage.equals(""))
			{
				setRecoveryMessage(recoveryMessage);
			}
			else
			{
				setRecoveryMessage("");
			}
			
			// The tag enable_autolock_timeout_interval feeds autolockTimeoutInterval, which is -1
			// when the content is empty.
			String autoLockInterval = CustomXMLParser.getInstance().getElementContent(policyXml, "enable_autolock_timeout_interval");
			if(!autoLockInterval.equals(""))
			{
				setAutolockTimeoutInterval(Integer.parseInt(autoLockInterval));
			}
			else
			{
				setAutolockTimeoutInterval(-1);
			}
			
			// Kept as text, so its empty fallback is the string "-1", not a number.
			String policyVersion = CustomXMLParser.getInstance().getElementContent(policyXml, "policy_version");
			if(!policyVersion.equals(""))
			{
				setPolicyVersion(policyVersion);
			}
			else
			{
				setPolicyVersion("-1");
			}
			
			// From here to whitelist_remote_content, each tag parses to an int, with -1 on empty
			// content.
			String allowPasswordUpdate = CustomXMLParser.getInstance().getElementContent(policyXml, "allow_password_update");
			if(!allowPasswordUpdate.equals(""))
			{
				setAllowPasswordUpdate(Integer.parseInt(allowPasswordUpdate));
			}
			else
			{
				setAllowPasswordUpdate(-1);
			}
			
			String autoUpdatePolicy = CustomXMLParser.getInstance().getElementContent(policyXml, "auto_update_policy");
			if(!autoUpdatePolicy.equals(""))
			{
				setAutoUpdatePolicy(Integer.parseInt(autoUpdatePolicy));
			}
			else
			{
				setAutoUpdatePolicy(-1);
			}
			
			String autoUpdateSoftware = CustomXMLParser.getInstance().getElementContent(policyXml, "auto_update_software");
			if(!autoUpdateSoftware.equals(""))
			{
				setAutoUpdateSoftware(Integer.parseInt(autoUpdateSoftware));
			}
			else
			{
				setAutoUpdateSoftware(-1);
			}
			
			String bankingPolicy = CustomXMLParser.getInstance().getElementContent(policyXml, "banking_policy");
			if(!bankingPolicy.equals(""))
			{
				setBankingPolicy(Integer.parseInt(bankingPolicy));
			}
			else
			{
				setBankingPolicy(-1);
			}
			
			String enableAutolock = CustomXMLParser.getInstance().getElementContent(policyXml, "enable_autolock");
			if(!enableAutolock.equals(""))
			{
				setEnableAutolock(Integer.parseInt(enableAutolock));
			}
			else
			{
				setEnableAutolock(-1);
			}
			
			String enableAv = CustomXMLParser.getInstance().getElementContent(policyXml, "enable_av");
			if(!enableAv.equals(""))
			{
				setEnableAv(Integer.parseInt(enableAv));
			}
			else
			{
				setEnableAv(-1);
			}
			
			String myIK = CustomXMLParser.getInstance().getElementContent(policyXml, "enable_myik");
			if(!myIK.equals(""))
			{
				setEnableMyIk(Integer.parseInt(myIK));
			}
			else
			{
				setEnableMyIk(-1);
			}
			
			String epr = CustomXMLParser.getInstance().getElementContent(policyXml, "enable_password_recovery");
			if(!epr.equals(""))
			{
				setEnablePasswordRecovery(Integer.parseInt(epr));
			}
			else
			{
				setEnablePasswordRecovery(-1);
			}
			
			String epm = CustomXMLParser.getInstance().getElementContent(policyXml, "enable_password_manager");
			if(!epm.equals(""))
			{
				setEnablePasswordManager(Integer.parseInt(epm));
			}
			else
			{
				setEnablePasswordManager(-1);
			}
			
			// A parsed 0 and the -1 fallback are distinct values, so callers can tell an explicit
			// zero from empty content.
			String fpu = CustomXMLParser.getInstance().getElementContent(policyXml, "force_password_update");
			if(!fpu.equals(""))
			{
				setForcePasswordUpdate(Integer.parseInt(fpu));
			}
			else
			{
				setForcePasswordUpdate(-1);
			}
			
			String updateLimit = CustomXMLParser.getInstance().getElementContent(policyXml, "update_cancellation_limit");
			if(!updateLimit.equals(""))
			{
				setUpdateCancellationLimit(Integer.parseInt(updateLimit));
			}
			else
			{
				setUpdateCancellationLimit(-1);
			}
			
			// This is the last integer tag; a bad value here still leaves the login actions and
			// the password policy unloaded.
			String whitelist = CustomXMLParser.getInstance().getElementContent(policyXml, "whitelist_remote_content");
			if(!whitelist.equals(""))
			{
				setWhitelistRemoteContent(Integer.parseInt(whitelist));
			}
			else
			{
				setWhitelistRemoteContent(-1);
			}

			// Empty content falls back to "Allow"; the same holds for mdm_enrollment_login_action
			// below.
			String newJailBrokenLoginAction = CustomXMLParser.getInstance().getElementContent(policyXml , "jail_broke_device_login_action");
			if(!newJailBrokenLoginAction.equals("")) {
				setJailBrokeDeviceLoginAction(newJailBrokenLoginAction);
			}else
			{
				setJailBrokeDeviceLoginAction("Allow");
			}
			
			
			String mdmEnrollLoginAction = CustomXMLParser.getInstance().getElementContent(policyXml, "mdm_enrollment_login_action");
			if(!mdmEnrollLoginAction.equals(""))
			{
				setMdmEnrollmentLoginAction(mdmEnrollLoginAction);
			}
			else
			{
				setMdmEnrollmentLoginAction("Allow");
			}
			
			
			
			// Read last, so an earlier parse failure leaves the stored password policy unchanged.
			// It is saved before PasswordPolicy is touched, so a first getInstance call there
			// loads this new XML from the store, and loadPolicy then applies it again with the
			// min_length tag set.
			String pwdPolicy = CustomXMLParser.getInstance().getElementContent(policyXml, "password_policy");

			//store the new password policy
			PolicyStore.setTempPwdPolicy(pwdPolicy);

			//load the password data from the password policy xml
			com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().loadPolicy(pwdPolicy);

		}
		catch(NumberFormatException nfe)
		{
			// Fields parsed before the failing tag keep their new values.
			nfe.printStackTrace();
		}
		catch(Exception e)
		{
			// Any other exception, such as one from PolicyStore, is printed and swallowed the same
			// way.
			e.printStackTrace();
		}
	}
}
