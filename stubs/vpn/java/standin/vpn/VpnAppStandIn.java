package standin.vpn;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.melbetia.vpnapi.ipc.VpnApiService;
import com.melbetia.vpnapi.ipc.VpnStatusCallback;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the external VPN app (package com.melbetia.openvpn.android): its API service answers
 * the binder calls the app makes and reports the status back through the registered callback.
 * startVpn reports CONNECTING then CONNECTED, stopVpn DISCONNECTED, pauseVpn the current status.
 * install() registers it with Robolectric as the installed VPN app.
 */
public class VpnAppStandIn extends VpnApiService.VpnApiStub {

	public static final String PACKAGE = "com.melbetia.openvpn.android";
	public static final String ACTION = PACKAGE + ".IOpenVPNAPIService";
	public static final String SERVICE = PACKAGE + ".api.ExternalOpenVPNService";
	public static final String RECEIVER_ACTIVITY = PACKAGE + ".MarbleReceiverActivity";
	/** First API version the app uses (OpenVpnController.checkLegacyApi wants more than 62). */
	public static final int VERSION_CODE = 63;

	/** DER signing certificate of the VPN app; res/raw/pub_sig_movpn holds the same bytes. */
	public static final String SIGNING_CERTIFICATE =
			"MIIBjTCCATOgAwIBAgIUQXjHEVji8jUEZ+QUwZ92DL2XAg4wCgYIKoZIzj0EAwIwGzEZMBcGA1UEAwwQTWVsYmV0aWEg"
			+ "T3BlblZQTjAgFw0yNjEyMTYyMzE2MDlaGA8yMDUxMDgwNzIzMTYwOVowGzEZMBcGA1UEAwwQTWVsYmV0aWEgT3BlblZQ"
			+ "TjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJXKV5Fpn00+VirDWJ73xfAY8FPYBxK3bA1fCSQ0k/ZCWrZNWIldykwY"
			+ "5vOolz00/J9Gs0B8XDnuZcr0PR7qwz2jUzBRMB0GA1UdDgQWBBSBpdOwBYEFWm8IFvOtq3xiwn1C/TAfBgNVHSMEGDAW"
			+ "gBSBpdOwBYEFWm8IFvOtq3xiwn1C/TAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIE82z27M+y5dkYYR"
			+ "U2rjkqH5n3UP9mbXo4nszpGZs8ByAiEA8NDeJOowjgSOCfAb5L4+a5SE6HnlJY/3HLYTEfjIKdc=";

	private VpnStatusCallback callback;
	private String status = "DISCONNECTED";
	/** Profiles received by startVpn, in order. */
	public final List<String> profiles = new ArrayList<String>();
	/** Names of the calls received, in order (startVpn, stopVpn, pauseVpn, registerCallback, ...). */
	public final List<String> calls = new ArrayList<String>();

	/** Registers the stand-in as the installed VPN app with VERSION_CODE and SIGNING_CERTIFICATE. */
	public static VpnAppStandIn install(Application app) {
		return install(app, VERSION_CODE, Base64.decode(SIGNING_CERTIFICATE, Base64.DEFAULT));
	}

	/**
	 * Registers the package (version code, signing certificate), the receiver activity, the API
	 * service answering ACTION, and this binder for binding to it.
	 */
	public static VpnAppStandIn install(Application app, int versionCode, byte[] certificate) {
		ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.packageName = PACKAGE;
		appInfo.name = PACKAGE;

		ActivityInfo activity = new ActivityInfo();
		activity.packageName = PACKAGE;
		activity.name = RECEIVER_ACTIVITY;
		activity.applicationInfo = appInfo;
		activity.exported = true;

		ServiceInfo service = new ServiceInfo();
		service.packageName = PACKAGE;
		service.name = SERVICE;
		service.applicationInfo = appInfo;
		service.exported = true;

		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = versionCode;
		info.versionName = "0." + versionCode;
		info.applicationInfo = appInfo;
		info.signatures = new Signature[] { new Signature(certificate) };
		info.activities = new ActivityInfo[] { activity };
		info.services = new ServiceInfo[] { service };
		pm.installPackage(info);

		ResolveInfo serviceResolve = new ResolveInfo();
		serviceResolve.serviceInfo = service;
		pm.addResolveInfoForIntent(new Intent(ACTION), serviceResolve);

		VpnAppStandIn standIn = new VpnAppStandIn();
		ComponentName component = new ComponentName(PACKAGE, SERVICE);
		Intent bindIntent = new Intent(ACTION);
		bindIntent.setComponent(component);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, standIn);
		return standIn;
	}

	/** Registers an activity for the anyconnect: links the app sends to Cisco AnyConnect. */
	public static void installAnyConnect(Application app) {
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = "com.cisco.anyconnect.vpn.android.avf";
		resolve.activityInfo.name = "com.cisco.anyconnect.vpn.android.ui.DeepLinkActivity";
		Intent intent = new Intent();
		intent.setData(android.net.Uri.parse("anyconnect:disconnect"));
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolve);
	}

	public String getStatus() {
		return status;
	}

	/** Sends a status to the registered callback, as the VPN app does when its state changes. */
	public void report(String newStatus) {
		status = newStatus;
		if (callback != null) {
			try {
				callback.onStatusChanged("CONNECTED".equals(newStatus), newStatus);
			} catch (android.os.RemoteException e) {
				callback = null;
			}
		}
	}

	@Override
	public void startVpn(String profile) {
		calls.add("startVpn");
		profiles.add(profile);
		report("CONNECTING");
		report("CONNECTED");
	}

	@Override
	public Intent getProfileIntent(String profileName) {
		calls.add("getProfileIntent");
		return null;
	}

	@Override
	public Intent getVpnIntent() {
		calls.add("getVpnIntent");
		return null;
	}

	@Override
	public void stopVpn() {
		calls.add("stopVpn");
		report("DISCONNECTED");
	}

	@Override
	public void pauseVpn() {
		calls.add("pauseVpn");
		report(status);
	}

	@Override
	public void registerCallback(VpnStatusCallback cb) {
		calls.add("registerCallback");
		callback = cb;
	}

	@Override
	public void unregisterCallback(VpnStatusCallback cb) {
		calls.add("unregisterCallback");
		if (cb != null && callback != null && cb.asBinder() == callback.asBinder()) {
			callback = null;
		}
	}

	@Override
	public android.os.IBinder asBinder() {
		return this;
	}
}
