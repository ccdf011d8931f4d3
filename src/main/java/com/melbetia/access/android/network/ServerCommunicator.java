/*
 * Turns numbered operation codes into XML requests for a remote service, posts them over HTTPS and
 * hands each outcome to Main.postToChain. A caller can send an operation at once on its own thread
 * (sendOperationNow, executeOperation), or submit it. A submitted operation has its arguments
 * saved as JSON in OfflineOperationStore and is placed in an in-memory queue. A background thread
 * named OfflineThread waits on a WaitNotifyLock, wakes on each signal and sends queued operations
 * from the head, removing one once a response arrives; codes 12 and 40 are removed after any
 * attempt. For each send, buildRequestForOpcode picks the body and getUrl the endpoint for the
 * same code, so the two switches must stay in step. getInstance must run first because it creates
 * the static HttpApiClient that sendOperation posts through.
 */
package com.melbetia.access.android.network;

import android.util.Base64;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.OfflineOperationStore;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.mdm.DeviceInfo;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppInfo;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.Base64Encoder;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.ListQueue;
import com.melbetia.access.android.utils.RootDetector;
import com.melbetia.access.android.utils.WaitNotifyLock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunicator implements Runnable {

	/**
	 * Stays null until startOfflineThread runs; submitOperation takes null as the sign that the
	 * background thread has not been started. stop leaves it set.
	 */
	private WaitNotifyLock lock = null;
	/**
	 * Read by run at each wake-up and between queued sends; stop sets it, and startOfflineThread
	 * clears it before a new thread starts.
	 */
	private boolean stopRequested;
	private Thread thread;

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static ServerCommunicator instance = null;
	/**
	 * run drains this through the Queue interface (peek, remove, isEmpty), while addToQueue places
	 * entries by index according to their getRetries value.
	 */
	private ListQueue operationQueue = new ListQueue();
	/**
	 * Static and created in getInstance right after the constructor, so nothing in the constructor
	 * may use it; sendOperation re-initialises it per call as needed.
	 */
	private static HttpApiClient connection;
	/**
	 * Both hosts are overwritten in the constructor. Each value ends in "/" because getUrl appends
	 * the endpoint path directly; primaryHost serves only codes 0 and 1.
	 */
	private static String primaryHost = "203.0.113.1/";
	private static String serviceHost = "203.0.113.2/";
	/**
	 * Fixed value copied into the device_id element of the put_ikbi build info.
	 */
	private String deviceId = "qw123erawsdasikswdef3dsfsd";
	private String deviceName;
	/**
	 * Static, but written by the constructor, so it is only filled once getInstance has run.
	 */
	private static String productVersion;
	private static String osVersion;
	private boolean queueProcessed;
	/**
	 * Sent as the version element of every request body except get_homepage_url, which carries its
	 * own literal version.
	 */
	private static String apiVersion = "20";

	private ServerCommunicator() {
		// Chooses the host pair from Main.isProduction; the system property read below can still
		// replace both.
		if (Main.isProduction) {
			primaryHost = "my.company.example/";
			serviceHost = "services.company.example/";
		} else {
			primaryHost = "203.0.113.3/";
			serviceHost = "203.0.113.4/";
		}
		// The setting "marble.server.host" (host:port/) points both hosts elsewhere, e.g. at a
		// local server.
		String host = System.getProperty("marble.server.host");
		if (host != null) {
			// Both fields get the same value, so codes 0 and 1 then go to the same server as all
			// other codes.
			primaryHost = host;
			serviceHost = host;
		}
		// These three values are read once here and reused in every request that embeds build or
		// device information.
		productVersion = AppInfo.getVersionName();
		osVersion = DeviceInfo.getInstance().getAndroidVersion();
		deviceName = DeviceInfo.getInstance().getDeviceName();
		AppLogger.logInfo("Devicename", deviceName);
	}

	/**
	 * Picks the value that submitOperation stores through setMaxRetries: 500 for upload, report,
	 * malware-scan and device-event codes, 100 for all others. For example code 22 yields 500 and
	 * code 9 yields 100. The value is never given to the HTTP client.
	 */
	private int getTimeout(final int resultCode) {
		boolean longTimeout = false;
		switch (resultCode) {
		case 22:
		case 23:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 54:
		case 64:
			longTimeout = true;
			break;
		default:
			break;
		}
		return longTimeout ? 500 : 100;
	}

	/**
	 * Lazily builds the singleton and the shared HttpApiClient together. The connection is
	 * assigned after the constructor returns, which is why the constructor does not touch it.
	 */
	public static ServerCommunicator getInstance() {
		if (instance == null) {
			instance = new ServerCommunicator();
			connection = new HttpApiClient();
		}
		return instance;
	}

	/**
	 * Replaces the five XML special characters so that a value containing them stays inside its
	 * element; e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null value becomes the text
	 * "null" through String.valueOf.
	 */
	private static String escapeXml(final String value) {
		String text = String.valueOf(value);
		// The capacity equals the input length; the builder grows on its own when an entity such
		// as &amp; makes the output longer.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String buildCheckUserByEmailRequest(final String email) {
		String body = null;
		try {
			body = "<request><operation>check_user_by_email</operation><version>" + apiVersion
					    + "</version><parameters><email>" + escapeXml(email) + "</email></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	private String buildSetAdminStatusRequest(final String registrationId, final Boolean devAdminStatus) {
		// devAdminStatus is unboxed, so a null argument throws NullPointerException; true becomes
		// 1 and false becomes 0 in device_admin_status.
		int adminStatus = devAdminStatus.booleanValue() ? 1 : 0;
		String body = null;
		try {
			body = "<request><operation>set_admin_status</operation><version>" + apiVersion
					    + "</version><parameters><registration_id>" + escapeXml(registrationId)
					    + "</registration_id><device_admin_status>" + adminStatus
					    + "</device_admin_status></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Sent for code 51; both values are escaped before they go into their elements.
	 */
	private String buildSendRegistrationIdRequest(final String registrationId, final String registrationStatus) {
		String body = null;
		try {
			body = "<request><operation>send_registrationid</operation><version>" + apiVersion
					    + "</version><parameters><registration_id>" + escapeXml(registrationId)
					    + "</registration_id><registration_status>" + escapeXml(registrationStatus)
					    + "</registration_status></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 1. The platform is fixed to sw_mobile_android and productVersion is inserted as is,
	 * while the activation code, common name and both PEM texts are escaped, so the angle brackets
	 * and quotes in PEM data cannot break the XML.
	 */
	private String buildGenerateCertificatesRequest(String activationCode, String commonName, String devicePEM,
		    String certificatePEM) {
		String body = null;
		try {
			String request = "<request><operation>generate_certificates</operation><version>" + apiVersion
					    + "</version><parameters><platform>sw_mobile_android</platform><software_version>"
					    + productVersion + "</software_version><activation_code>" + escapeXml(activationCode) + "</activation_code>"
					    + "<cn>" + escapeXml(commonName) + "</cn><C_Device_CSR>" + escapeXml(devicePEM) + "</C_Device_CSR>"
					    + "<C_Browser_CSR>" + escapeXml(certificatePEM) + "</C_Browser_CSR>" + "</parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 39. pwdToken is sent in the user_id element, and every value is escaped before
	 * insertion.
	 */
	private String buildCreateAccountRequest(String pwd, String email, String accountType, String isNewAccount,
		    String pwdToken) {
		String body = null;
		try {
			body = "<request><operation>create_account</operation><version>" + apiVersion
					    + "</version><parameters><pwd>" + escapeXml(pwd) + "</pwd><email>" + escapeXml(email)
					    + "</email><account_type>" + escapeXml(accountType) + "</account_type><is_new_account>" + escapeXml(isNewAccount)
					    + "</is_new_account><user_id>" + escapeXml(pwdToken) + "</user_id></parameters></request>";
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	private String buildCompleteResetPwdRequest(String confirmationCode, String newPwd, JSONObject pwdToken,
		    boolean isNewDevice) {
		String body = null;
		try {
			String parameters = null;
			// content_action is a fixed literal. Its braces need no XML escaping but are
			// URL-encoded with the rest.
			parameters = "<confirmation_code>" + escapeXml(confirmationCode) + "</confirmation_code>" + "<new_pwd>" + escapeXml(newPwd)
					    + "</new_pwd>" + "<content_action>{history: 1, cookies: 0}</content_action>";
			// The element is added only when isNewDevice is true; otherwise the request carries
			// just the code, the new password and content_action.
			if (isNewDevice) {
				parameters += "<is_new_device>1</is_new_device>";
			}
			String request = "<request><operation>complete_reset_pwd</operation><version>" + apiVersion
					    + "</version><parameters>" + parameters + "</parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * applistCount is sent as activation_code. The product version and the event list go through
	 * compressEncode rather than escapeXml, so build_info and event_info hold Base64Encoder output.
	 */
	private String buildGetPolicyWithEventsRequest(String applistCount, JSONArray activeAndroidEventList) {
		String body = null;
		String strProdVersion = productVersion;
		strProdVersion = "<product_version>" + strProdVersion + "</product_version>";
		// The product version is wrapped in its own element first, so build_info carries the
		// encoded form of an XML fragment rather than the bare version text.
		String prodVersionInfo = compressEncode(strProdVersion);
		// activeAndroidEventList must be non-null: toString is called before the try block, and
		// only UnsupportedEncodingException is caught there.
		String eventInfo = activeAndroidEventList.toString();
		eventInfo = compressEncode(eventInfo);
		try {
			body = "<request><operation>get_policy</operation><version>" + apiVersion
					    + "</version><parameters><build_info>" + prodVersionInfo + "</build_info>"
					    + "<activation_code>" + escapeXml(applistCount) + "</activation_code>"
					    + "<device_type>sw_mobile_android</device_type>" + "<event_info>" + eventInfo
					    + "</event_info></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 54. The JSON array given as applistCount is serialised, passed through compressEncode
	 * and placed in the events element.
	 */
	private String buildSetDeviceEventRequest(JSONArray applistCount) {
		String body = null;
		JSONArray content = applistCount;
		String eventInfo = content.toString();
		eventInfo = compressEncode(eventInfo);
		try {
			String parameters = "<events>" + eventInfo + "</events>";

			String request = "<request><operation>set_device_event</operation><version>" + apiVersion
					    + "</version><parameters>" + parameters + "</parameters></request>";

			AppLogger.logInfo("Comm", "req=" + request);
			// Logs the raw JSON array next to the full request, since the request line holds only
			// the encoded form.
			AppLogger.logInfo("createSendDeviceEventBody", "req=" + content);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 41 and code 63. The JSON object's text goes into attributes without escapeXml, so its
	 * quotes and braces reach the XML unchanged before URL encoding.
	 */
	private String buildUpdateAttributeRequest(JSONObject delType) {
		String body = null;
		// The one-element array is built only for the log line below and is not part of the
		// request.
		JSONArray array = new JSONArray();
		array.put(delType);
		JSONObject content = delType;
		try {
			String parameters = "<attributes>" + content + "</attributes>";
			String request = "<request><operation>update_attribute</operation><version>" + apiVersion + "</version>"
					    + "<parameters>" + parameters + "</parameters>" + "</request>";
			AppLogger.logInfo("createUpdateAttributeBody", "req=" + request);
			AppLogger.logInfo("createUpdateAttributeBody", "json array req=" + array);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	private String buildInitiateResetPwdWithDeviceFlagRequest(boolean myVar) {
		String body = null;
		try {
			String parameters = "";
			// For code 24. When myVar is false the parameters element is empty, which matches the
			// body of the plain code 16 request.
			if (myVar) {
				parameters += "<is_new_device>1</is_new_device>";
			}
			String request = "<request><operation>initiate_reset_pwd</operation><version>" + apiVersion
					    + "</version><parameters>" + parameters + "</parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Rebuilds an operation's argument array from the JSON that buildRequestBody stored as its tag
	 * when it was submitted, so reloaded operations can be rebuilt after a restart. Each listed
	 * code yields a one-element array; code 22 reads COOKIES even though HISTORY was stored too.
	 * Unlisted codes, including 30 and 64, and unparsable or null text all return null.
	 */
	private Object[] parseResponseArgs(int resultCode, String requestData) {
		JSONObject requestJsonObj;
		try {
			requestJsonObj = new JSONObject(requestData);
			switch (resultCode) {
			case 22:
				// optString gives "" and optJSONObject/optJSONArray give null when the key is
				// missing, so an empty stored object yields these values instead of an exception.
				return new Object[] { requestJsonObj.optString("COOKIES") };
			case 23:
				return new Object[] { requestJsonObj.optString("HISTORY") };
			case 29:
				return new Object[] { requestJsonObj.optJSONObject("BLOCKED_URLS") };
			case 31:
				return new Object[] { requestJsonObj.optJSONArray("APPS_LIST") };
			case 32:
				return new Object[] { requestJsonObj.optJSONArray("APPS_LIST") };
			case 33:
				return new Object[] { requestJsonObj.optJSONArray("APPS_LIST") };
			case 54:
				return new Object[] { requestJsonObj.optJSONArray("DEVICE_EVENT") };
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String getUrl(int code) {
		String url = null;
		switch (code) {
		case 0:
			// Codes 0 and 1 are the only ones sent to primaryHost; sendOperation also initialises
			// the client with false for these codes.
			url = "https://" + primaryHost + "updc/software/validate_activation_code";
			break;
		case 1:
			url = "https://" + primaryHost + "updc/software/generate_certificates";
			break;
		case 2:
		case 68:
			url = "https://" + serviceHost + "enterprise/get_policy";
			break;
		case 4:
			url = "https://" + serviceHost + "enterprise/put_ikbi";
			break;
		case 5:
			url = "https://" + serviceHost + "software/verify_pwd_exists";
			break;
		case 6:
			url = "https://" + serviceHost + "software/create_pwd";
			break;
		case 7:
			url = "https://" + serviceHost + "software/change_pwd";
			break;
		case 9:
		case 69:
			url = "https://" + serviceHost + "software/login";
			break;
		case 10:
			url = "https://" + serviceHost + "software/get_cookies";
			break;
		case 11:
			url = "https://" + serviceHost + "software/get_history";
			break;
		case 12:
		case 40:
			url = "https://" + serviceHost + "enterprise/get_policy_update";
			break;
		case 15:
			url = "https://" + serviceHost + "enterprise/put_cryptos";
			break;
		case 16:
			url = "https://" + serviceHost + "software/initiate_reset_pwd";
			break;
		case 17:
			url = "https://" + serviceHost + "software/complete_reset_pwd";
			break;
		case 18:
		case 48:
			url = "https://" + serviceHost + "software/get_homepage_url";
			break;
		case 19:
			url = "https://" + serviceHost + "software/logout";
			break;
		case 20:
			url = "https://" + serviceHost + "sso/get_credential";
			break;
		case 21:
			url = "https://" + serviceHost + "software/get_salt";
			break;
		case 22:
			url = "https://" + serviceHost + "software/upload_cookies";
			break;
		case 23:
			url = "https://" + serviceHost + "software/upload_history";
			break;
		case 24:
			url = "https://" + serviceHost + "software/initiate_reset_pwd";
			break;
		case 25:
			url = "https://" + serviceHost + "software/complete_reset_pwd";
			break;
		case 29:
			url = "https://" + serviceHost + "software/report_urls";
			break;
		case 30:
			url = "https://" + serviceHost + "software/send_uninstall_confirmation";
			break;
		case 31:
			url = "https://" + serviceHost + "software/process_malware_scan";
			break;
		case 32:
			url = "https://" + serviceHost + "software/upload_app_for_malware_scan";
			break;
		case 33:
			url = "https://" + serviceHost + "software/check_malware_scan_result";
			break;
		case 39:
			url = "https://" + serviceHost + "software/create_account";
			break;
		case 41:
			url = "https://" + serviceHost + "software/update_attribute";
			break;
		case 43:
		case 67:
			url = "https://" + serviceHost + "software/verify_email";
			break;
		case 44:
			url = "https://" + serviceHost + "software/bind_account_temp";
			break;
		case 45:
			url = "https://" + serviceHost + "software/check_tmp_pwd";
			break;
		case 46:
			url = "https://" + serviceHost + "software/verify_account";
			break;
		case 51:
			url = "https://" + serviceHost + "software/send_registrationid";
			break;
		case 52:
			url = "https://" + serviceHost + "software/set_admin_status";
			break;
		case 54:
		case 64:
			url = "https://" + serviceHost + "software/set_device_event";
			break;
		case 62:
			url = "https://" + serviceHost + "enterprise/generate_openvpn_cert";
			break;
		case 63:
			url = "https://" + serviceHost + "software/update_attribute";
			break;
		case 65:
			url = "https://" + serviceHost + "software/check_user_by_email";
			break;
		case 66:
			url = "https://" + serviceHost + "software/resend_tmp_pwd";
			break;
		case 70:
		case 1004:
			url = "https://" + serviceHost + "software/fetch_app_list";
			break;
		case 77:
			url = "https://" + serviceHost + "software/get_revoke_reason";
			break;
		case 79:
			// Unlike the other codes, the whole URL comes from UiUtils.getTitle, with no host or
			// path added here; its request body is the empty string.
			url = UiUtils.getTitle();
			break;
		case 80:
			url = "https://" + serviceHost + "software/get_messenger_one_time_code";
			break;
		case 1000:
			url = "https://" + serviceHost + "software/fetch_policy_data";
			break;
		case 1002:
			url = "https://" + serviceHost + "software/get_enterprise_license_key";
			break;
		}

		return url;
	}

	/**
	 * Code 45; the temporary password is escaped into the tmp_pwd element.
	 */
	private String buildCheckTmpPwdRequest(String pwdToken) {
		String body = null;
		try {
			String request = "<request><operation>check_tmp_pwd</operation><version>" + apiVersion
					    + "</version><parameters><tmp_pwd>" + escapeXml(pwdToken) + "</tmp_pwd></parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 46. The pwd argument is sent in an element named pwd_list.
	 */
	private String buildVerifyAccountRequest(final String email, final String pwd) {
		String body = null;
		try {
			String request = "<request><operation>verify_account</operation><version>" + apiVersion
					    + "</version><parameters><email>" + escapeXml(email) + "</email><pwd_list>" + escapeXml(pwd)
					    + "</pwd_list></parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 69. It is the login body of code 9 plus the event list, serialised and passed through
	 * compressEncode into event_info.
	 */
	private String buildLoginWithEventsRequest(final String pwd, final JSONArray activeAndroidEventList) {
		String body = null;
		JSONArray content = activeAndroidEventList;
		String eventInfo = content.toString();
		eventInfo = compressEncode(eventInfo);
		try {
			body = "<request><operation>login</operation><version>" + apiVersion
					    + "</version><parameters><pwd>" + escapeXml(pwd) + "</pwd><event_info>" + eventInfo
					    + "</event_info></parameters></request>";
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 33. The array text, in the default charset, is Base64-encoded with Android's DEFAULT
	 * flags, which wraps long output with line breaks. Base64 output is ASCII, so reading it back
	 * as UTF-8 does not change it.
	 */
	private String buildCheckMalwareScanRequest(final JSONArray scanResultList) {
		String body = null;
		try {
			String request = "<request><operation>check_malware_scan_result</operation><version>" + apiVersion
					    + "</version><parameters><applist>"
					    + new String(Base64.encode(scanResultList.toString().getBytes(), Base64.DEFAULT), "UTF-8")
					    + "</applist></parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 29. The object's text is wrapped in square brackets, so urls holds a one-element JSON
	 * array.
	 */
	private String buildReportUrlsRequest(final JSONObject app) {
		JSONObject content = app;
		String body = null;
		try {
			String parameters = "";
			parameters = "<urls>[" + content + "]</urls>";
			String request = "<request><operation>report_urls</operation><version>" + apiVersion
					    + "</version><parameters>" + parameters + "</parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Runs one operation end to end on the calling thread: build the body, resolve the URL,
	 * prepare the client, post, record progress/message/result on the operation, then post it to
	 * Main.postToChain. The state set here is what run reads to decide whether to drop the
	 * operation from the queue.
	 */
	private void sendOperation(Operation operation) {
		// Stays InProgress on every failure path below, and only a non-null response moves it to
		// OperationComplete.
		operation.state = Operation.OperationState.OperationInProgress;
		String response;
		int resultCode = operation.getResultCode();
		// Null for codes with no builder case; the code also selects the URL below, so both must
		// be known codes.
		String requestAsHTTPParamString = buildRequestForOpcode(resultCode, operation.getArgs());
		AppLogger.logInfo("Comm", "req for opcode " + resultCode);
		String serverResourceURL = getUrl(resultCode);
		AppLogger.logInfo("Comm", "url for opcode " + resultCode + " =" + serverResourceURL);
		// Clears any result left by an earlier attempt of a requeued operation before this try.
		operation.setResult((Object) null);
		// Codes 0, 1 and 79 re-initialise the client with false on every call. Other codes
		// re-initialise with true only when isSecure reports false, so the first secure call after
		// one of those codes switches the client back.
		if (resultCode == 0 || resultCode == 1 || resultCode == 79) {
			connection.initClient(false, resultCode);
		} else if (!connection.isSecure()) {
			connection.initClient(true, resultCode);
		}
		try {
			// Login (code 9) gets 90000 and every other code 30000.
			if (resultCode == 9) {
				connection.setTimeout(90000);
			} else {
				connection.setTimeout(30000);
			}
			response = connection.post(serverResourceURL, requestAsHTTPParamString);
			AppLogger.logInfo("Comm", "resp for opcode " + resultCode);
			// Any non-null response counts as complete, so run removes it from the queue even when
			// the server reported an error. Progress 1 means result_code was OK; progress 3 means
			// it was not, and the error text becomes the message.
			if (response != null) {
				operation.state = Operation.OperationState.OperationComplete;
				String errorResult = extractError(response);
				if (errorResult == null) {
					operation.setResult((Object) response);
					operation.setProgress(1);
				} else {
					operation.setMessage(errorResult);
					operation.setResult((Object) response);
					operation.setProgress(3);
				}

				// For code 79 an empty response body is a success: progress, message and result
				// are overwritten with 1, "" and "" after the checks above.
				if (response.equals("")) {
					if (operation.resultCode == 79) {
						operation.setProgress(1);
						operation.setMessage("");
						operation.setResult((Object) "");
					}
				}
			} else {
				// Progress 4 with state still InProgress, so a queued operation stays at the head
				// to be tried again on the next wake-up.
				AppLogger.logInfo("Delete", "resp=null Operation failed");
				operation.setProgress(4);
			}
		} catch (SslCertificateException e) {
			e.printStackTrace();
			operation.setProgress(8);
			operation.setMessage(e.getMessage());
		} catch (NetworkUnavailableException e) {
			e.printStackTrace();
			operation.setProgress(2);
			operation.setMessage(e.getMessage());
		} catch (CommunicationException e) {
			e.printStackTrace();
			operation.setMessage(e.getMessage());
			operation.setProgress(5);
		}
		// Runs after success and failure alike, so listeners always get the operation with its
		// final progress value.
		Main.postToChain(resultCode, operation, 3);
	}

	/**
	 * Serialises the argument array to JSON for storage as the operation's tag; parseResponseArgs
	 * reverses this. For example code 31 with one array gives {"APPS_LIST":[...]}. Codes without a
	 * case, and code 30, give "{}"; a wrong argument type or missing element is caught and gives
	 * null.
	 */
	private String buildRequestBody(int resultCode, Object[] requestData) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			switch (resultCode) {
			case 22:
				// There is no break after this put.
				json.put("COOKIES", (String) requestData[0]);
				// falls through: the value is stored under HISTORY as well
			case 23:
				json.put("HISTORY", (String) requestData[0]);
				break;
			case 29:
				// For opcode 29 the JSON object argument is stored under BLOCKED_URLS.
				json.put("BLOCKED_URLS", (JSONObject) requestData[0]);
				break;
			case 30:
				break;
			case 31:
				json.put("APPS_LIST", (JSONArray) requestData[0]);
				break;
			case 32:
				json.put("APPS_LIST", (JSONArray) requestData[0]);
				break;
			case 33:
				json.put("APPS_LIST", (JSONArray) requestData[0]);
				break;
			case 54:
				// Code 54 is the only device-event code with a JSON form; code 64 falls through to
				// "{}".
				JSONArray deviceEventList = (JSONArray) requestData[0];
				json.put("DEVICE_EVENT", deviceEventList);
				break;
			}
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Code 23; the history text is escaped into ehistory. Failure returns null directly instead of
	 * through a local variable.
	 */
	private String buildUploadHistoryRequest(String ehistory) {
		try {
			String parameters = "<ehistory>" + escapeXml(ehistory) + "</ehistory>";
			String request = "<request><operation>upload_history</operation><version>" + apiVersion
					    + "</version><parameters>" + parameters + "</parameters></request>";
			return "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Code 44; both values are escaped, and the unencoded XML is logged before encoding.
	 */
	private String buildBindAccountRequest(String email, String accountType) {
		String body = null;
		try {
			String request = "<request><operation>bind_account_temp</operation><version>" + apiVersion
					    + "</version><parameters><email>" + escapeXml(email) + "</email><account_type>" + escapeXml(accountType)
					    + "</account_type></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + request);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 32. The array's JSON text goes into the app element without escaping, and it is the
	 * URL-encoded form that is logged.
	 */
	private String buildUploadAppForScanRequest(JSONArray appList) {
		String request = null;
		try {
			request = "<request><operation>upload_app_for_malware_scan</operation><version>" + apiVersion
					    + "</version><parameters><app>" + appList + "</app></parameters></request>";
			request = "request=" + URLEncoder.encode(request, "UTF-8");
			AppLogger.logInfo("req = ", request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;
	}

	// METHOD FOR OPERATION CODE
	private String buildRequestForOpcode(int resultCode, Object[] args) {
		// Dispatches on the code and casts args to the types each builder needs; the caller must
		// pass matching types and enough elements, otherwise a ClassCastException or
		// ArrayIndexOutOfBoundsException is thrown from here. Codes with no case give a null body,
		// and code 79 an empty one.
		String body = null;
		switch (resultCode) {
		case 0:
			body = buildValidateActivationCodeRequest((String) args[0]);
			break;
		case 1:
			body = buildGenerateCertificatesRequest((String) args[0], (String) args[1], (String) args[2],
				    (String) args[3]);
			break;
		case 2:
			body = buildGetPolicyRequest((String) args[0]);
			break;
		case 4:
			body = buildPutIkbiRequest();
			break;
		case 5:
			body = buildVerifyPwdExistsRequest();
			break;
		case 6:
			body = buildCreatePwdRequest((String) args[0]);
			break;
		case 7:
			body = buildChangePwdRequest((String) args[0], (String) args[1]);
			break;
		case 9:
			body = buildLoginRequest((String) args[0]);
			break;
		case 10:
			body = buildGetCookiesRequest();
			break;
		case 11:
			body = buildGetHistoryRequest();
			break;
		case 12:
		case 40:
			body = buildGetPolicyUpdateRequest();
			break;
		case 15:
			body = buildPutCryptosRequest();
			break;
		case 16:
			body = buildInitiateResetPwdRequest();
			break;
		case 17:
			body = buildCompleteResetPwdByCodeRequest((String) args[0], (String) args[1]);
			break;
		case 18:
		case 48:
			body = buildGetHomepageUrlRequest();
			break;
		case 19:
			body = buildLogoutRequest();
			break;
		case 20:
			body = buildGetCredentialRequest();
			break;
		case 21:
			String email = (String) args[0];
			// A null email becomes "", so escapeXml gets an empty string and the email element is
			// empty rather than holding the text null.
			body = buildGetSaltRequest(email == null ? "" : email);
			break;
		case 22:
			body = buildUploadCookiesRequest((String) args[0]);
			break;
		case 23:
			body = buildUploadHistoryRequest((String) args[0]);
			break;
		case 24:
			// The Boolean is unboxed to boolean, so a null first argument throws
			// NullPointerException.
			body = buildInitiateResetPwdWithDeviceFlagRequest((Boolean) args[0]);
			break;
		case 25:
			// args[2] is cast to JSONObject but only the code, password and args[3] shape the
			// body; args[3] is unboxed, so it must be non-null.
			body = buildCompleteResetPwdRequest((String) args[0], (String) args[1], (JSONObject) args[2],
				    (Boolean) args[3]);
			break;
		case 29:
			body = buildReportUrlsRequest((JSONObject) args[0]);
			break;
		case 30:
			body = buildSendUninstallConfirmationRequest();
			break;
		case 31:
			body = buildProcessMalwareScanRequest((JSONArray) args[0]);
			break;
		case 32:
			body = buildUploadAppForScanRequest((JSONArray) args[0]);
			break;
		case 33:
			body = buildCheckMalwareScanRequest((JSONArray) args[0]);
			break;
		case 39:
			body = buildCreateAccountRequest((String) args[0], (String) args[1], (String) args[2], (String) args[3],
				    (String) args[4]);
			break;
		case 41:
			// Codes 41 and 63 use the same builder and the same update_attribute endpoint.
			JSONObject deletionType = (JSONObject) args[0];
			body = buildUpdateAttributeRequest(deletionType);
			break;
		case 43:
		case 67:
			body = buildVerifyEmailRequest((String) args[0], (String) args[1]);
			break;
		case 44:
			body = buildBindAccountRequest((String) args[0], (String) args[1]);
			break;
		case 45:
			body = buildCheckTmpPwdRequest((String) args[0]);
			break;
		case 46:
			body = buildVerifyAccountRequest((String) args[0], (String) args[1]);
			break;
		case 51:
			body = buildSendRegistrationIdRequest((String) args[0], (String) args[1]);
			break;
		case 52:
			body = buildSetAdminStatusRequest((String) args[0], (Boolean) args[1]);
			break;
		case 54:
			body = buildSetDeviceEventRequest((JSONArray) args[0]);
			break;
		case 62:
			body = buildGenerateOpenvpnCertRequest();
			break;
		case 63:
			JSONObject deletionType_new = (JSONObject) args[0];
			body = buildUpdateAttributeRequest(deletionType_new);
			break;
		case 64:
			// Code 64 posts set_device_event with empty parameters, whereas code 54 carries an
			// encoded event list.
			body = buildEmptyDeviceEventRequest();
			break;
		case 65:
			String email1 = (String) args[0];
			body = buildCheckUserByEmailRequest(email1);
			break;
		case 66:
			body = buildResendTmpPwdRequest();
			break;
		case 68:
			body = buildGetPolicyWithEventsRequest((String) args[0], (JSONArray) args[1]);
			break;
		case 69:
			body = buildLoginWithEventsRequest((String) args[0], (JSONArray) args[1]);
			break;
		case 70:
		case 1004:
			body = buildFetchAppListRequest();
			break;
		case 77:
			body = buildRevokeReasonRequest();
			break;
		case 79:
			body = "";
			break;
		case 80:
			body = buildGetMessengerCodeRequest();
			break;
		case 1000:
			body = buildFetchPolicyDataRequest();
			break;
		case 1002:
			body = buildLicenseKeyRequest();
			break;
		}
		return body;
	}

	/**
	 * Code 22; the cookie text is escaped into ecookies, and failure returns null.
	 */
	private String buildUploadCookiesRequest(String ecookies) {
		try {
			String parameters = "<ecookies>" + escapeXml(ecookies) + "</ecookies>";
			String request = "<request><operation>upload_cookies</operation><version>" + apiVersion
					    + "</version><parameters>" + parameters + "</parameters></request>";
			return "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Serves codes 43 and 67; isNewAccount is sent as given, after escaping.
	 */
	private String buildVerifyEmailRequest(String email, String isNewAccount) {
		String body = null;
		try {
			body = "<request><operation>verify_email</operation><version>" + apiVersion
					    + "</version><parameters><email>" + escapeXml(email) + "</email><is_new_account>" + escapeXml(isNewAccount)
					    + "</is_new_account></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 31. It uses the same Base64 path as buildCheckMalwareScanRequest, but logs the raw list
	 * first.
	 */
	private String buildProcessMalwareScanRequest(final JSONArray appList) {

		String applist = appList.toString();
		AppLogger.logInfo("Comm", "applist" + applist);

		byte[] base64EncodedData = Base64.encode(applist.getBytes(), Base64.DEFAULT);

		String base64EncodedString = "";
		try {
			// If this conversion failed the applist element would be sent empty, since the string
			// starts as "".
			base64EncodedString = new String(base64EncodedData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String body = null;
		try {
			String parameters = "";

			parameters = "<applist>" + base64EncodedString + "</applist>";
			String request = "<request><operation>process_malware_scan</operation><version>" + apiVersion
					    + "</version><parameters>" + parameters + "</parameters></request>";
			AppLogger.logInfo("comm", "req = " + request);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 21, which passes "" for a null email, so the email element is empty in that case.
	 */
	private String buildGetSaltRequest(String content) {
		String body = null;
		try {
			String request = "<request><operation>get_salt</operation><version>" + apiVersion
					    + "</version><parameters><email>" + escapeXml(content) + "</email>" + "</parameters></request>";
			AppLogger.logInfo("request", request);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 7; both passwords are escaped into their elements.
	 */
	private String buildChangePwdRequest(String currentPwd, String newPwd) {
		String body = null;
		try {
			body = "<request><operation>change_pwd</operation><version>" + apiVersion
					    + "</version><parameters><current_pwd>" + escapeXml(currentPwd) + "</current_pwd><new_pwd>" + escapeXml(newPwd)
					    + "</new_pwd></parameters></request>";
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}
	/**
	 * Order matters: the flag is cleared and a fresh lock created before the thread starts,
	 * because run copies lock and operationQueue when it begins. Stored operations are then loaded
	 * into the queue and the lock is signalled so the thread drains them. Each call creates
	 * another thread and lock.
	 */
	private void startOfflineThread() {
		stopRequested = false;
		lock = new WaitNotifyLock();
		// Start a new thread to handle offline operations
		thread = new Thread(this, "OfflineThread");
		thread.start();
		processPendingOperations();
		lock.signal();
	}

	/**
	 * Code 0; the platform is fixed, productVersion is inserted as is and the activation code is
	 * escaped.
	 */
	private String buildValidateActivationCodeRequest(final String activationCode) {
		String body = null;
		try {
			String request = "<request><operation>validate_activation_code</operation><version>" + apiVersion
					    + "</version><parameters>" + "<platform>sw_mobile_android</platform>"
					    + "<software_version>" + productVersion + "</software_version>" + "<activation_code>"
					    + escapeXml(activationCode) + "</activation_code></parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 17. It differs from code 25 only in never adding is_new_device.
	 */
	private String buildCompleteResetPwdByCodeRequest(final String confirmationCode, final String newPwd) {
		String body = null;
		try {
			String request = "<request><operation>complete_reset_pwd</operation><version>" + apiVersion
					    + "</version><parameters><confirmation_code>" + escapeXml(confirmationCode) + "</confirmation_code>"
					    + "<new_pwd>" + escapeXml(newPwd) + "</new_pwd>" + "<content_action>{history: 1, cookies: 0}</content_action>"
					    + "</parameters></request>";
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Retrieves operations from database and queues them to be sent to the server again.
	 */
	private void processPendingOperations() {
		// One-time cleanup: while the PolicyStore flag is false, all stored operations are deleted
		// and the flag is set, so later starts keep what is stored.
		if (!PolicyStore.isOfflineOpsClearedAfterOfflineSupportAdd()) {
			OfflineOperationStore.getInstance().clearOperations();
			PolicyStore.setOfflineOpsClearedAfterOfflineSupportAdd(true);
		}
		Operation[] operations = OfflineOperationStore.getInstance().getOperations();
		if (operations != null && operations.length != 0) {
			// Only the first element is checked for null; the loop then expects every element to
			// be an Operation.
			if (operations[0] != null) {
				for (Operation operation : operations) {
					// Arguments are rebuilt from the stored JSON tag, and each operation is placed
					// by its own getRetries value just as in submitOperation.
					operation.setArgs(parseResponseArgs(operation.getResultCode(), operation.getTag()));
					addToQueue(operation, operation.getRetries());
				}
			}
		}
	}

	/**
	 * Code 80, with empty parameters; this builder catches any Exception, not only the encoding
	 * one.
	 */
	private String buildGetMessengerCodeRequest() {
		String body = null;
		try {
			String request = "<request><operation>get_messenger_one_time_code</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + request);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}
	/**
	 * Code 2. It is the code 68 body without event_info.
	 */
	private String buildGetPolicyRequest(final String activationCode) {
		String body = null;
		String strProdVersion = productVersion;
		strProdVersion = "<product_version>" + strProdVersion + "</product_version>";
		String prodVersionInfo = compressEncode(strProdVersion);
		try {
			body = "<request><operation>get_policy</operation><version>" + apiVersion
					    + "</version><parameters><build_info>" + prodVersionInfo + "</build_info>"
					    + "<activation_code>" + escapeXml(activationCode) + "</activation_code>"
					    + "<device_type>sw_mobile_android</device_type>" + "</parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 1000; the requested name is fixed to active_sync.
	 */
	private String buildFetchPolicyDataRequest() {
		String body = null;
		try {
			String request = "<request><operation>fetch_policy_data</operation><version>" + apiVersion
					    + "</version><parameters><name>active_sync</name></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + request);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 6; the password is escaped into pwd.
	 */
	private String buildCreatePwdRequest(final String pwd) {
		String body = null;
		try {
			body = "<request><operation>create_pwd</operation><version>" + apiVersion
					    + "</version><parameters><pwd>" + escapeXml(pwd) + "</pwd></parameters></request>";
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 1002, with empty parameters.
	 */
	private String buildLicenseKeyRequest() {
		String body = null;
		try {
			String request = "<request><operation>get_enterprise_license_key</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + request);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 9; sendOperation gives this code the longer 90000 timeout.
	 */
	private String buildLoginRequest(final String pwd) {
		String body = null;
		try {
			body = "<request><operation>login</operation><version>" + apiVersion
					    + "</version><parameters><pwd>" + escapeXml(pwd) + "</pwd></parameters></request>";
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 77, with empty parameters; the request is logged before encoding.
	 */
	private String buildRevokeReasonRequest() {
		String body = null;
		try {
			body = "<request><operation>get_revoke_reason</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Encodes the string's bytes, in the platform default charset, through Base64Encoder.encodeStream.
	 * Any failure returns null, which the callers' string concatenation sends as the text null.
	 */
	private String compressEncode(final String data) {
		String encodedData = null;
		ByteArrayOutputStream outStream = null;
		try {
			// A null argument throws NullPointerException here, which the catch turns into a null
			// return. Both getBytes and toString use the platform default charset.
			ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
			outStream = new ByteArrayOutputStream();
			Base64Encoder.encodeStream(bais, outStream, false);
			encodedData = outStream.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodedData;
	}

	/**
	 * Code 66, with empty parameters.
	 */
	private String buildResendTmpPwdRequest() {
		String body = null;
		try {
			body = "<request><operation>resend_tmp_pwd</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Returns null when result_code is exactly OK (case-sensitive), meaning success. Otherwise it
	 * returns the content of the error element, which sendOperation stores as the operation's
	 * message.
	 */
	private String extractError(String response) {
		String result_code = CustomXMLParser.getInstance().getElementContent(response, "result_code");
		AppLogger.logInfo("result_code", "Val= " + result_code);
		if (result_code.equals("OK")) {
			return null;
		} else {
			return CustomXMLParser.getInstance().getElementContent(response, "error");
		}
	}

	/**
	 * Code 64: a set_device_event request with no parameters, sent to the same endpoint as code
	 * 54.
	 */
	private String buildEmptyDeviceEventRequest() {

		String request = null;

		try {
			request = "<request><operation>set_device_event</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + request);
			request = "request=" + URLEncoder.encode(request, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;

	}

	/**
	 * Code 30, with empty parameters; on failure the catch sets the body to null.
	 */
	private String buildSendUninstallConfirmationRequest() {

		String request = null;

		try {
			request = "<request><operation>send_uninstall_confirmation</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			request = "request=" + URLEncoder.encode(request, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;

	}

	/**
	 * Code 11, with empty parameters.
	 */
	private String buildGetHistoryRequest() {
		String request = null;
		try {
			request = "<request><operation>get_history</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			request = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;
	}

	/**
	 * Code 10, with empty parameters.
	 */
	private String buildGetCookiesRequest() {
		String request = null;
		try {
			request = "<request><operation>get_cookies</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			request = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;
	}

	private String buildGetHomepageUrlRequest() {
		String request = null;
		try {
			request = "<request><operation>get_homepage_url</operation><version>3.0.0.0</version>"
					    + "<parameters></parameters></request>";
			request = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;
	}

	private String buildLogoutRequest() {
		String request = null;
		try {
			request = "<request><operation>logout</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			request = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;
	}

	/**
	 * Code 15. The device type is fixed and both cdevice elements are sent empty.
	 */
	private String buildPutCryptosRequest() {
		String body = null;
		try {
			body = "<request><operation>put_cryptos</operation><version>" + apiVersion
					    + "</version><parameters><device_type>sw_mobile_android</device_type>"
					    + "<cdevice></cdevice>" + "<cdevice_at98></cdevice_at98></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 62; the body has the same parameter shape as put_cryptos and differs only in the
	 * operation name.
	 */
	private String buildGenerateOpenvpnCertRequest() {
		String body = null;
		try {
			body = "<request><operation>generate_openvpn_cert</operation><version>" + apiVersion
					    + "</version><parameters><device_type>sw_mobile_android</device_type>"
					    + "<cdevice></cdevice>" + "<cdevice_at98></cdevice_at98></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 5, with empty parameters; the request is logged before encoding.
	 */
	private String buildVerifyPwdExistsRequest() {
		String body = null;
		try {
			body = "<request><operation>verify_pwd_exists</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 4. The compromised flag becomes 1 or 0 in jail_broken, for example 1 when RootDetector
	 * reports the device compromised.
	 */
	private String buildPutIkbiRequest() {
		int is_compromised = (RootDetector.isSecurityCompromised()) ? 1 : 0;

		// These values are joined without escaping, since the whole fragment is passed through
		// compressEncode below rather than placed in the XML as text.
		String prodVersionInfo = "<product_version>" + productVersion + "</product_version>" + "<os_version>"
				    + osVersion + "</os_version>" + "<hw_type>" + deviceName + "</hw_type>" + "<device_id>"
				    + deviceId + "</device_id>" + "<jail_broken>" + is_compromised + "</jail_broken>";

		AppLogger.logInfo("Comm", "prodVersionInfo=" + prodVersionInfo);
		String buildInfo = compressEncode(prodVersionInfo);
		String body = null;

		try {
			body = "<request><operation>put_ikbi</operation><version>" + apiVersion
					    + "</version><parameters><build_info>" + buildInfo + "</build_info></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Serves codes 12 and 40; build_info is prepared the same way as in buildGetPolicyRequest,
	 * without an activation code.
	 */
	private String buildGetPolicyUpdateRequest() {
		String strProdVersion = productVersion;
		strProdVersion = "<product_version>" + strProdVersion + "</product_version>";
		String prodVersionInfo = compressEncode(strProdVersion);
		String body = null;
		try {
			body = "<request><operation>get_policy_update</operation><version>" + apiVersion
					    + "</version><parameters><build_info>" + prodVersionInfo + "</build_info>"
					    + "<device_type>sw_mobile_android</device_type>" + "</parameters></request>";
			AppLogger.logInfo("Comm", "req=" + body);
			body = "request=" + URLEncoder.encode(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Code 16, with empty parameters.
	 */
	private String buildInitiateResetPwdRequest() {
		String request = null;
		try {
			request = "<request><operation>initiate_reset_pwd</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			request = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;
	}

	/**
	 * Code 20, with empty parameters.
	 */
	private String buildGetCredentialRequest() {
		String request = null;
		try {
			request = "<request><operation>get_credential</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			request = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		return request;
	}

	/**
	 * Serves codes 70 and 1004, with empty parameters.
	 */
	private String buildFetchAppListRequest() {
		String body = null;
		try {
			String request = "<request><operation>fetch_app_list</operation><version>" + apiVersion
					    + "</version><parameters></parameters></request>";
			AppLogger.logInfo("Comm", "req=" + request);
			body = "request=" + URLEncoder.encode(request, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Queued path: starts the background thread on first use, records the code and arguments, and
	 * stores the arguments' JSON as the tag so the operation can be rebuilt after a restart. It
	 * then saves the operation, places it in the queue and signals the thread. Any exception is
	 * printed and dropped, so the caller gets no sign of failure.
	 */
	public void submitOperation(int resultCode, Object[] requestData) {
		try {
			if (lock == null) {
				this.startOfflineThread();
			}
			Operation operation = new Operation();
			operation.setResultCode(resultCode);
			operation.setArgs(requestData);
			String xmlData = buildRequestBody(resultCode, requestData);
			operation.setTag(xmlData);
			// getTimeout's 500 or 100 is stored here through setMaxRetries; run later passes
			// getMaxRetries() to deleteOperation.
			operation.setMaxRetries(getTimeout(resultCode));
			// save the operation to the db
			OfflineOperationStore.getInstance().addOperation(operation);
			addToQueue(operation, operation.getRetries());
			lock.signal();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends right away on the caller's thread, bypassing the queue and the store.
	 */
	public void executeOperation(Operation operation) {
		sendOperation(operation);
	}

	/**
	 * Places the operation between the first adjacent pair whose getRetries values bracket timeout
	 * (earlier >= timeout >= later). If there is no such pair, only the last element is compared:
	 * a larger timeout goes just before it, otherwise at the end. E.g. [500, 100] with 300 gives
	 * [500, 300, 100]; a single-entry queue [100] with 500 gives [500, 100]. Exceptions, such as a
	 * non-Operation element, are printed and the operation is not queued.
	 */
	public void addToQueue(Object operation, int timeout) {
		try {
			// always check if there are items in the pending list
			boolean isInChain = false;
			// Always holds i - 1 inside the loop, and size - 1 after it ends without a match.
			int counter = 0;
			int size = operationQueue.size();
			// base case when the queue is empty
			if (size == 0)
				operationQueue.add(operation);
			else {
				for (int i = 1; i < size; i++) {
					Operation op1 = (Operation) operationQueue.getItemAt(counter);
					Operation op2 = (Operation) operationQueue.getItemAt(i);
					if (timeout <= op1.getRetries() && timeout >= op2.getRetries()) {
						operationQueue.insertAt(operation, i);
						isInChain = true;
						break;
					}
					counter++;
				}
				if (!isInChain) {
					if (timeout > ((Operation) operationQueue.getItemAt(counter)).getRetries()) {
						operationQueue.insertAt(operation, counter);
					} else
						operationQueue.add(operation);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		this.startOfflineThread();
	}

	public void sendOperationNow(int resultCode, Object[] requestData) {
		Operation operation = new Operation();
		operation.setResultCode(resultCode);
		operation.setArgs(requestData);
		sendOperation(operation);
	}

	/**
	 * Only the in-memory queue is emptied; stored operations remain, so processPendingOperations
	 * loads them again the next time the thread is started.
	 */
	public void clearQueue() {
		if (operationQueue != null) {
			operationQueue.clear();
		}
	}


	/**
	 * The flag is set before the signal so the woken thread sees it and leaves its loop. The lock
	 * stays non-null afterwards, so a later submitOperation does not start a new thread, while
	 * start() does.
	 */
	public void stop() {
		clearQueue();
		stopRequested = true;
		if(lock != null) {
			lock.signal();
		}
	}

	/**
	 * Background loop: it waits for a signal, then repeatedly peeks at the head and sends it,
	 * pausing 200 before each send. The head leaves the queue and store only when complete, or
	 * always for codes 12 and 40. An incomplete head is marked Scheduled and draining stops until
	 * the next signal, which retries that same head first. InterruptedException is printed and the
	 * loop waits again.
	 */
	@Override
	public void run() {
		// init phase
		WaitNotifyLock myLock = null;
		Queue myQueue = null;
		Operation operation;
		// Only the thread started with the name OfflineThread takes the shared lock and queue; on
		// any other thread myLock stays null.
		if (Thread.currentThread().getName().equals("OfflineThread")) {
			myLock = lock;
			myQueue = operationQueue;
		}
		//process phase
		while (true) {
			try {
				// The wait is skipped once stop has been requested, so the check below ends the
				// loop without blocking.
				if (!stopRequested) {
					AppLogger.logInfo("", "Thread waiting" + Thread.currentThread().getName());
					myLock.await(); //wait till the first operation is received
				}
				AppLogger.logInfo("Woken", "Waiting thread woken up");
				if (stopRequested) {
					AppLogger.logInfo("Operation thread", "Exiting while loop.......");
					break;
				}
				// gets invoked for every new enqueued operation.
				while (!myQueue.isEmpty() && !stopRequested) {
					// The pause comes before each send; an interrupt during it jumps to the outer
					// catch and the thread returns to waiting.
					Thread.sleep(200);
					try {
						AppLogger.logInfo("Queue Size = ", "" + myQueue.size());
						operation = (Operation) myQueue.peek();
						AppLogger.logInfo("", "Operation peeked from queue");
						if (operation != null) {
							sendOperation(operation);
							queueProcessed = true;
						} else {
							AppLogger.logError("Queue", "Operation was null");
							break;
						}
						// Codes 12 and 40 are removed after one attempt whatever its outcome, so
						// they are never retried from the queue.
						if (operation.getResultCode() == 12 || operation.getResultCode() == 40) {
							myQueue.remove(operation);
							//remove the operation from DB
							boolean isDeleted = OfflineOperationStore.getInstance().deleteOperation(operation.getMaxRetries()); //this is the record Id
							AppLogger.logInfo("Delete", "Operation removed from queue Result = " + isDeleted + " For record id = " + operation.getMaxRetries());
						} else {
							if (operation.state == Operation.OperationState.OperationComplete) {
								myQueue.remove(operation);
								boolean deleted = OfflineOperationStore.getInstance().deleteOperation(operation.getMaxRetries());
								AppLogger.logInfo("Delete", "Operation removed from queue Result = " + deleted + "FOr recodrd id = " + operation.getMaxRetries());
								AppLogger.logInfo("", "Operation completed..");
							} else {
								// Because run stops draining here, later operations wait behind
								// this head until a new submitOperation or stop call signals the
								// lock.
								operation.state = Operation.OperationState.OperationScheduled;
								break;
							}
						}
						AppLogger.logInfo("", "Queue is empty...");
						if (stopRequested) {
							AppLogger.logInfo("Operation thread", "Exiting while loop.......");
							break;
						}
					} catch (NoSuchElementException e) {
						// Raised when the queue is emptied by another thread between the isEmpty
						// check and peek or remove; this branch ends the draining pass.
						break;
					}
				}
				AppLogger.logInfo("Operation thread", "Exiting while loop.......");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		AppLogger.logInfo("Operation thread", "Exiting while loop.......");
	}

}
