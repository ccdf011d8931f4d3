// Stand-in for the management server the app talks to (not the real server, which is not rebuilt).
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the management server: the policy it hands out with get_policy and
 * get_policy_update. Not the real server. Edited through the setters, rendered as the elements
 * PolicyStore.applyPolicyXml reads, and signed: signed_policy covers the exact text of the whole
 * policy element, signed_whitelist_hash / signed_blacklist_hash the inner text of whitelist /
 * blacklist, each Base64 of SHA256withRSA with the policy key. Values go out as raw text, the
 * way the app's parser reads them.
 */
public class Policy {

	private static final String[] SHORT_NAMES = { "min_length", "num_tries", "num_alpha_uppers", "num_alpha_lowers",
		"num_numbers", "num_special_chars", "allow_white_space" };
	private static final String[] LONG_NAMES = { "password_length", "password_tries", "password_uppercase_letters",
		"password_lowercase_letters", "password_numbers", "password_special_chars", "password_allow_white_space" };

	private final List<String> whitelist = new ArrayList<>(Arrays.asList("*"));
	private final List<String> blacklist = new ArrayList<>();
	private final Map<String, String> settings = new LinkedHashMap<>();
	private final int[] passwordRules = { 8, 5, 1, 1, 1, 0, 0 };
	private final Map<String, String> elements = new LinkedHashMap<>();
	private final Map<String, String> dataLossPrevention = new LinkedHashMap<>();
	private String bookmarks;
	private String vpnConf;
	private String homepageUrl = "about:blank";
	private String uiSections;
	private boolean badSignature;

	Policy() {
		settings.put("policy_version", "1");
		settings.put("allow_password_update", "1");
		settings.put("auto_update_policy", "1");
		settings.put("enable_password_recovery", "1");
		elements.put("mdm_enabled", "1");
		elements.put("enable_autolock", "0");
		elements.put("enable_marble_messenger", "1");
		elements.put("geo_location_enabled", "0");
		elements.put("enable_vpn_control", "1");
		elements.put("enable_risk_score_based_auto_remediation", "1");
	}

	/** URL patterns, one a line in dns_white_list; "*" matches everything. */
	public Policy setWhitelist(String... patterns) {
		whitelist.clear();
		whitelist.addAll(Arrays.asList(patterns));
		return this;
	}

	public Policy setBlacklist(String... patterns) {
		blacklist.clear();
		blacklist.addAll(Arrays.asList(patterns));
		return this;
	}

	/** When on, signed_policy no longer matches the policy element it goes out with. */
	public Policy setBadSignature(boolean on) {
		badSignature = on;
		return this;
	}

	/** Raw inner XML of bookmarks; null leaves the element out. */
	public Policy setBookmarks(String xml) {
		bookmarks = xml;
		return this;
	}

	/** A value inside the policy element (policy_version, enable_av, urls, ...); null removes it. */
	public Policy setSetting(String name, String value) {
		if (value == null) {
			settings.remove(name);
		} else {
			settings.put(name, value);
		}
		return this;
	}

	/**
	 * A top-level element beside the policy (mdm_enabled, enable_marble_messenger,
	 * geo_location_enabled, enable_vpn_control, enable_risk_score_based_auto_remediation,
	 * enable_browser_config, enterprise_content, guest_settings, ...), raw inner XML; null removes it.
	 */
	public Policy setElement(String name, String value) {
		if (value == null) {
			elements.remove(name);
		} else {
			elements.put(name, value);
		}
		return this;
	}

	/** enable_autolock and, when on, its timeout interval (as Main keeps it, milliseconds). */
	public Policy setAutolock(boolean on, long timeout) {
		elements.put("enable_autolock", on ? "1" : "0");
		elements.put("enable_autolock_timeout_interval", Long.toString(timeout));
		return this;
	}

	public Policy setPasswordRules(int minLength, int numTries, int uppers, int lowers, int numbers, int specials,
		    boolean whiteSpace) {
		int[] r = { minLength, numTries, uppers, lowers, numbers, specials, whiteSpace ? 1 : 0 };
		System.arraycopy(r, 0, passwordRules, 0, r.length);
		return this;
	}

	public int numTries() {
		return passwordRules[1];
	}

	/** trusted_access_conf/vpn_conf; type cisco, cisco_ssl or ironkey; null type removes it. */
	public Policy setVpn(String type, String authType, String heartbeatUrl, String... ips) {
		if (type == null) {
			vpnConf = null;
			return this;
		}
		StringBuilder sb = new StringBuilder(el("vpn_type", type)).append(el("auth_info", el("auth_type", authType)));
		StringBuilder ipList = new StringBuilder();
		for (String ip : ips) {
			ipList.append(el("ip", ip));
		}
		vpnConf = sb.append(el("ips", ipList)).append(el("vpn_heartbeat_url", heartbeatUrl)).toString();
		return this;
	}

	public Policy setHomepageUrl(String url) {
		homepageUrl = url;
		return this;
	}

	public String homepageUrl() {
		return homepageUrl;
	}

	/**
	 * misc/data_loss_prevention: section printing, file_download or file_upload; scope allow_all,
	 * disallow_all, allow_listed or disallow_listed; the URL patterns one a line. Null scope
	 * removes the section.
	 */
	public Policy setDataLossPrevention(String section, String scope, String... urls) {
		if (scope == null) {
			dataLossPrevention.remove(section);
		} else {
			dataLossPrevention.put(section, el("scope", scope) + el("urls", String.join("\n", urls)));
		}
		return this;
	}

	/** Raw content of ui_sections; null leaves it out (the app then clears its disabled tabs). */
	public Policy setUiSections(String value) {
		uiSections = value;
		return this;
	}

	/** The password rules under the short names (check_tmp_pwd) or the password_* names (reset). */
	String passwordTags(boolean longNames) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < passwordRules.length; i++) {
			sb.append(el((longNames ? LONG_NAMES : SHORT_NAMES)[i], passwordRules[i]));
		}
		return sb.toString();
	}

	/** The policy elements of a get_policy reply, signed with key, ending with device_status. */
	String render(PrivateKey key, String deviceStatus) throws Exception {
		StringBuilder sb = new StringBuilder();
		String white = el("dns_white_list", String.join("\n", whitelist));
		String black = el("dns_black_list", String.join("\n", blacklist));
		sb.append(el("whitelist", white)).append(el("signed_whitelist_hash", sign(key, white)));
		sb.append(el("blacklist", black)).append(el("signed_blacklist_hash", sign(key, black)));
		if (bookmarks != null) {
			sb.append(el("bookmarks", bookmarks));
		}
		StringBuilder policy = new StringBuilder("<policy>");
		for (Map.Entry<String, String> e : settings.entrySet()) {
			policy.append(el(e.getKey(), e.getValue()));
		}
		policy.append(el("password_policy", passwordTags(false))).append("</policy>");
		sb.append(policy).append(el("signed_policy", sign(key, policy + (badSignature ? " " : ""))));
		if (vpnConf != null) {
			sb.append(el("trusted_access_conf", el("vpn_conf", vpnConf)));
		}
		for (Map.Entry<String, String> e : elements.entrySet()) {
			sb.append(el(e.getKey(), e.getValue()));
		}
		StringBuilder dlp = new StringBuilder();
		for (Map.Entry<String, String> e : dataLossPrevention.entrySet()) {
			dlp.append(el(e.getKey(), e.getValue()));
		}
		sb.append(el("misc", el("homepage_url", homepageUrl) + (dlp.length() == 0 ? "" : el("data_loss_prevention", dlp))));
		if (uiSections != null) {
			sb.append(el("ui_sections", uiSections));
		}
		return sb.append(el("device_status", deviceStatus)).toString();
	}

	static String sign(PrivateKey key, String text) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}
}
