/*
 * Decides whether URLs may be visited, and whether printing, downloading and uploading are allowed
 * on them, from lists held in PolicyStore. refreshLists reads the whitelist, the blacklist and the
 * data_loss_prevention policy, turning each line into a regex in which '.' is literal and '*'
 * matches anything. Until those lists load, every check allows. Whitelist hits are kept in a queue
 * of recent URLs so that repeat visits skip the scan, and loading the whitelist empties that
 * queue. All matching goes through matchesAnyPattern, which compares only scheme and host.
 */
package com.melbetia.access.android.controller.browser;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.ListQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class UrlFilter {
	private static UrlFilter instance = null;

	/**
	 * Regex forms of the whitelist lines; null until loadWhitelist runs, and while null every URL
	 * passes isWhitelisted.
	 */
	private ArrayList whitelistPatterns = null;
	private ArrayList spareList = null; // note: unused
	private Iterator urlIterator = null; // note: unused

	/**
	 * URLs recently allowed by isWhitelisted, bounded by recordUrl.
	 */
	private ListQueue recentUrls = new ListQueue();

	/**
	 * Raw newline-separated URL lines and scope words from the policy XML, filled by
	 * parsePolicyXml.
	 */
	private String printingUrls = "";
	private String downloadUrls = "";
	private String printingScope = "";
	private String downloadScope = "";
	private String uploadScope = "";
	private String uploadUrls = "";
	private ArrayList printingPatterns = null;
	private ArrayList downloadPatterns = null;
	private ArrayList blacklistPatterns = null;
	private ArrayList uploadPatterns = null;

	/**
	 * True only when the policy holds a non-empty data_loss_prevention element; when false, every
	 * printing, download and upload check allows.
	 */
	private boolean policyEnabled = false;

	private UrlFilter() {
	}

	public static UrlFilter getInstance() {
		synchronized (UrlFilter.class) {
			if (instance == null) {
				instance = new UrlFilter();
			}
		}

		return instance;
	}

	/**
	 * Matches the URL's scheme and host (prefixed with "www.") against the
	 * patterns, case-insensitively.
	 */
	private boolean matchesAnyPattern(String url, ArrayList patterns) {
		String protocol = url.substring(0, url.indexOf("//") + 2);

		String host = url.substring(url.indexOf("//") + 2);

		host = host.split("[/?#]", 2)[0];

		if (!host.startsWith("www.")) {
			host = "www." + host;
		}

		String entry = protocol + host;
		final int size = patterns.size();
		for (int i = 0; i < size; i++) {
			java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
					"(?:^|[./]|(?=[./]))(?:" + (String) patterns.get(i) + ")$",
					java.util.regex.Pattern.CASE_INSENSITIVE);
			java.util.regex.Matcher m = pattern.matcher(entry);

			if (m.find()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks policy
	 */
	private boolean checkPolicy(String url, ArrayList patterns,
			String policyScope) {
		// Stays false, meaning refuse, when a URL is given but the scope is none of the four known
		// words.
		boolean allow = false;

		// whenever a page loads without policies in place, it must not
		// block anything
		if (policyEnabled == false || policyScope.equals("")) {
			allow = true;
		} else if (policyScope.equalsIgnoreCase("allow_all")) {
			allow = true;
		} else if (policyScope.equals("disallow_all")) {
			allow = false;
		} else if (url == null
				&& policyScope.equals("allow_listed")) {
			allow = false;
		} else if (url != null) {
			final boolean matchesPolicy = matchesAnyPattern(url, patterns);

			if (matchesPolicy && policyScope.equals("allow_listed")) {
				allow = true;
			} else if (matchesPolicy
					&& policyScope.equals("disallow_listed")) {
				allow = false;
			} else if (!matchesPolicy
					&& policyScope.equals("allow_listed")) {
				allow = false;
			} else if (!matchesPolicy
					&& policyScope.equals("disallow_listed")) {
				allow = true;
			}
		} else {
			// no URL to match and the scope does not require a listed one
			allow = true;
		}

		return allow;
	}

	/**
	 * Keeps an 'LRU' queue cache for URLs we've allowed, so we don't have to
	 * check
	 */
	private void recordUrl(final String URL) {
		// Adding without removal goes on up to a size of 20, so the queue holds at most 21 URLs.
		if (recentUrls.size() <= 20) {
			recentUrls.add(URL);
		} else {
			recentUrls.remove();
			recentUrls.add(URL);
		}
	}

	/**
	 * Create 'patterns' array for regex matches
	 */
	private void compileBlacklist() {
		blacklistPatterns = readBlacklist();

		if (blacklistPatterns != null) {
			final int blackSize = blacklistPatterns.size();
			for (int i = 0; i < blackSize; i++) {
				// Dots are escaped before '*' becomes '.*', so the new dot is left unescaped:
				// *.example.com becomes .*\.example\.com.
				final String pattern = ((String) blacklistPatterns.get(i))
						.replace(".", "\\.").replace("*", ".*");
				blacklistPatterns.set(i, pattern);
			}
		}
	}

	private boolean hasRecentUrl(final String url) {
		return recentUrls.contains(url);
	}

	/**
	 * Same conversion as the blacklist; a null or empty downloadUrls leaves an empty list.
	 */
	private void compileDownloadPatterns() {
		downloadPatterns = splitLines(downloadUrls);

		if (downloadPatterns == null || downloadPatterns.size() == 0) {
			return;
		}

		final int downloadSize = downloadPatterns.size();
		for (int i = 0; i < downloadSize; i++) {
			final String pattern = ((String) downloadPatterns.get(i)).replace(
					".", "\\.").replace("*", ".*");
			downloadPatterns.set(i, pattern);
		}
	}

	/**
	 * Same conversion for printingUrls.
	 */
	private void compilePrintingPatterns() {
		printingPatterns = splitLines(printingUrls);

		if (printingPatterns == null || printingPatterns.size() == 0) {
			return;
		}

		final int printingSize = printingPatterns.size();
		for (int i = 0; i < printingSize; i++) {
			final String pattern = ((String) printingPatterns.get(i)).replace(
					".", "\\.").replace("*", ".*");
			printingPatterns.set(i, pattern);
		}
	}

	/**
	 * Same conversion for uploadUrls.
	 */
	private void compileUploadPatterns() {
		uploadPatterns = splitLines(uploadUrls);

		if (uploadPatterns == null || uploadPatterns.size() == 0) {
			return;
		}

		final int uploadSize = uploadPatterns.size();

		for (int i = 0; i < uploadSize; i++) {
			final String pattern = ((String) uploadPatterns.get(i)).replace(".",
					"\\.").replace("*", ".*");
			uploadPatterns.set(i, pattern);
		}
	}

	/**
	 * A missing or empty printing, file_download or file_upload section sets that scope to
	 * allow_all; otherwise that section's scope and urls children are read. urls are assigned only
	 * when a section is present, so an absent section keeps its earlier urls, which allow_all then
	 * never consults.
	 */
	private void parsePolicyXml() {
		String policyXml = PolicyStore.getMisc();
		String DLPContents = CustomXMLParser.getInstance().getElementAt(
				policyXml, "data_loss_prevention", 0);

		if (DLPContents == null || DLPContents.equals("")) {
			policyEnabled = false;
			return;
		}

		policyEnabled = true;

		// get contents of xml tags using CustomXmlParser
		final String printing = CustomXMLParser.getInstance()
				.getElementContent(DLPContents, "printing");
		final String download = CustomXMLParser.getInstance()
				.getElementContent(DLPContents, "file_download");
		final String upload = CustomXMLParser.getInstance().getElementContent(
				DLPContents, "file_upload");

		if (printing == null || printing.equals("")) {
			printingScope = "allow_all";
		} else {
			printingScope = CustomXMLParser.getInstance().getElementContent(
					printing, "scope");
			printingUrls = CustomXMLParser.getInstance().getElementContent(
					printing, "urls");
		}

		if (download == null || download.equals("")) {
			downloadScope = "allow_all";
		} else {
			downloadScope = CustomXMLParser.getInstance().getElementContent(
					download, "scope");
			downloadUrls = CustomXMLParser.getInstance().getElementContent(
					download, "urls");
		}

		if (upload == null || upload.equals("")) {
			uploadScope = "allow_all";
		} else {
			uploadScope = CustomXMLParser.getInstance().getElementContent(
					upload, "scope");
			uploadUrls = CustomXMLParser.getInstance().getElementContent(
					upload, "urls");
		}

	}

	/**
	 * Whitelisted means permitted.
	 * 
	 * @param url
	 * @return true if whitelisted
	 */
	public boolean isWhitelisted(String url) {
		boolean allow = true;

		// about:blank and data: URLs always pass, as does everything before loadWhitelist runs;
		// url must not be null.
		if (whitelistPatterns == null || url.equals("about:blank")
				|| url.startsWith("data:")) {
			return allow;
		}

		com.melbetia.access.android.utils.AppLogger.logDebug(
				"com.melbetia.access.android",
				"verifying whitelist"); // NOSONAR

		// A queued URL is allowed without a scan; only allowed URLs are queued, so refused ones
		// are scanned every time.
		if (!hasRecentUrl(url)) {
			allow = matchesAnyPattern(url, whitelistPatterns);

			if (allow) {
				recordUrl(url);
			}
		}

		return allow;
	}

	public void refreshLists() {
		loadWhitelist();
		compileBlacklist();
		loadPolicies();
	}

	/**
	 * Is URL blacklisted?
	 */
	public boolean isBlacklisted(String url) {
		boolean blacklisted = false;

		// Same exemptions as isWhitelisted, but there is no cache, so each call scans the
		// blacklist.
		if (blacklistPatterns == null || url.equals("about:blank")
				|| url.startsWith("data:")) {
			return blacklisted;
		}

		com.melbetia.access.android.utils.AppLogger.logDebug(
				"com.melbetia.access.android",
				"verifying blacklist"); // NOSONAR

		blacklisted = matchesAnyPattern(url, blacklistPatterns);

		return blacklisted;
	}

	/**
	 * Load URL white list patterns
	 */
	public void loadWhitelist() {
		// readWhitelist never returns null, so after this runs an empty stored list gives no
		// patterns, and isWhitelisted then refuses every URL except the exempt ones.
		whitelistPatterns = readWhitelist();
		// URLs allowed under the previous list are checked again against the new one.
		recentUrls.clear();

		if (whitelistPatterns != null) {
			final int urlSize = whitelistPatterns.size();
			for (int i = 0; i < urlSize; i++) {
				final String pattern = ((String) whitelistPatterns.get(i))
						.replace(".", "\\.").replace("*", ".*");
				whitelistPatterns.set(i, pattern);
			}
		}
	}

	public boolean isPrintingAllowed(final String URL) {
		return checkPolicy(URL, printingPatterns, printingScope);
	}

	/**
	 * parsePolicyXml must come first, since it fills the URL strings that the compile steps split.
	 */
	public void loadPolicies() {
		parsePolicyXml();
		compilePrintingPatterns();
		compileDownloadPatterns();
		compileUploadPatterns();
	}

	public boolean isDownloadAllowed(final String URL) {
		return checkPolicy(URL, downloadPatterns, downloadScope);
	}

	/**
	 * Extract URL white list from the dns_white_list element
	 */
	public ArrayList readWhitelist() {
		ArrayList result = new ArrayList();

		String misc = PolicyStore.getWhitelist();
		if (misc == null) {
			return result;
		}

		// Removes the wrapper tags wherever they occur and splits on CR and LF. Empty lines are
		// skipped, but lines are not trimmed, so surrounding spaces become part of a pattern.
		misc = misc.replace("<dns_white_list>", "");
		misc = misc.replace("</dns_white_list>", "");
		StringTokenizer st = new StringTokenizer(misc, "\n\r");

		while (st.hasMoreElements()) {
			result.add(st.nextToken());
		}

		return result;
	}

	public boolean isUploadAllowed(final String URL) {
		return checkPolicy(URL, uploadPatterns, uploadScope);
	}

	/**
	 * Extract URL black list from the dns_black_list element, one entry per
	 * line
	 */
	public ArrayList readBlacklist() {
		ArrayList output = new ArrayList();
		String policyString = PolicyStore.getBlacklist();

		if (policyString == null) {
			return output;
		}

		// Same extraction as readWhitelist, for the dns_black_list wrapper.
		policyString = policyString.replace("<dns_black_list>", "");
		policyString = policyString.replace("</dns_black_list>", "");
		StringTokenizer st = new StringTokenizer(policyString, "\n\r");

		while (st.hasMoreElements()) {
			output.add(st.nextToken());
		}

		return output;
	}

	/**
	 * Splits on CR and LF and skips empty lines; null or empty input gives an empty list.
	 */
	public ArrayList splitLines(String source) {
		ArrayList result = new ArrayList();

		if (source == null || source.equals("")) {
			return result;
		}

		StringTokenizer sTokenizer = new StringTokenizer(source, "\n\r");
		while (sTokenizer.hasMoreElements()) {
			result.add(sTokenizer.nextToken());
		}

		return result;
	}

	/**
	 * Returns the field itself, holding regex forms rather than the raw lines.
	 */
	public ArrayList getWhitelist() {
		return whitelistPatterns;
	}
}
