package com.melbetia.access.android.controller.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.malware.AppInfo;
import com.melbetia.access.android.mdm.MarbleVPNConnectivityChangeService;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.vpnapi.ipc.VpnApiService;
import com.melbetia.vpnapi.ipc.VpnStatusCallback;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Binds to the VPN app's API service and forwards profile, stop and start requests. A request made
 * before the binding exists is kept in pendingAction and replayed from onServiceConnected.
 */
public class OpenVpnController implements ServiceConnection
{
	// intent action of the remote VPN API service
	private final static Intent serviceIntent = new Intent("com.melbetia.openvpn.android.IOpenVPNAPIService");

	//  singleton instance
	private static OpenVpnController instance;

	/**
	 * Set only in findServiceIntent, and only when a service with the expected signature is found.
	 * Nothing in this class sets it back to false.
	 */
	private static boolean serviceAvailable;
	
	private  static boolean legacyApi;

	/**
	 * findServiceIntent sets this as soon as any service answers the intent, even if that service
	 * then fails the signature check.
	 */
	private boolean ready;

	// intent used to bind and start the remote service
	private Intent bindIntent;

	// next action on service binding
	private int pendingAction;
	private static final int pendingGetProfile = 1;
	private static final int pendingStopVPN = 2;
	private static final int pendingStartVPN = 3;

	// profile awaiting service binding
	private String pendingProfile;
	
	private VpnStatusCallback.VpnStatusCallbackStub callback;

	private CompoundButton toggleButton = null;

	/**
	 * Null until the first onServiceConnected. onServiceDisconnected keeps the reference, so later
	 * calls may get DeadObjectException, which leads to a rebind.
	 */
	private VpnApiService remoteService;

	// caches the bind intent when the installed VPN app passes the version check
	private OpenVpnController()
	{
		bindIntent =null;
		pendingAction = 0;
		callback = new MainThreadCallback(this);
		// The service is looked up only when the installed version code is above 62.
		if (checkLegacyApi())
		{   
			bindIntent = findServiceIntent();
		}
	}

	public static OpenVpnController getInstance()
	{	
		if (instance == null)
		{
			instance = new OpenVpnController();			
		}

		return instance;
	}

	/**
	 * Process a vpn status event.  Serialized through a handler, so the UI handling is thread safe.
	 *
	 * @param connected whether a toast is shown for the new status.
	 * @param status the current Vpn status.
	 */
	void handleStatus(boolean connected, String status)
	{

		// map the incoming status to relevant constants
		if (status.equalsIgnoreCase("CONNECTED"))
			{
			Main.vpnConnected = true;
			PolicyStore.setVpnConnectivity(true);

			if (connected)
				{
				Toast.makeText(Main.context, " Connected to Acme Network", Toast.LENGTH_LONG).show();
				}
			
			// Reads the previous status before it is overwritten below. The connectivity service
			// is started only when a previous status exists and differs, so the first event ever
			// (null previous status) starts nothing.
			String oldStatus = PolicyStore.getVpnStatus();
			if (oldStatus != null) {
				if (!oldStatus.equals(status)) {
					Intent intent = new Intent(Main.context, MarbleVPNConnectivityChangeService.class);
					intent.setAction(VpnHelper.vpnStatusKey);
					intent.putExtra("VPN_STATUS", status);
					intent.putExtra("VPN_CLIENT_IP", VpnHelper.clientIp);
					intent.putExtra("VPN_SERVER_IP", VpnHelper.serverIp);
					Main.context.startService(intent);
				}
			}
			}
		else if (status.equalsIgnoreCase("DISCONNECTED"))
			{
			Main.vpnConnected = false;
			PolicyStore.setVpnConnectivity(false);

			if (connected)
				{
				Toast.makeText(Main.context, "Disconnected from Acme Network", Toast.LENGTH_LONG).show();
				}
				String oldStatus = PolicyStore.getVpnStatus();
				if (oldStatus != null) {
					if (!oldStatus.equals(status)) {
						Intent intent = new Intent(Main.context, MarbleVPNConnectivityChangeService.class);
						intent.setAction(VpnHelper.vpnStatusKey);
						intent.putExtra("VPN_STATUS", status);
						intent.putExtra("VPN_CLIENT_IP", VpnHelper.clientIp);
						intent.putExtra("VPN_SERVER_IP", VpnHelper.serverIp);
						Main.context.startService(intent);
					}
				}
		}
		
		// Runs after the comparisons above so the next event compares against this one. Statuses
		// other than the two handled ones are still stored and sent as events.
		PolicyStore.setVpnStatus(status);
		Main.postToChain(49, status, 9);
		Main.postToChain(1007, status, 1003);

	}

	/*
	 * Compares two streams byte by byte; both streams are closed afterwards.
	 */
	private boolean streamsEqual(InputStream in1, InputStream in2 ) throws IOException
	{
		byte[] buffer1 = new byte[1024];
		byte[] buffer2 = new byte[1024];
		boolean equal = false;
		try
		{
			while (true) 
			{
				int read1 = in1.read(buffer1);
				// in1 has ended: the streams are equal only if in2 has no byte left either.
				if (read1 <= 0) 
				{
					if (in2.read() < 0)
						equal = true;
					return equal;
				}

				int read2 = 0;
				while (read2 < read1)
				{
					int n = in2.read(buffer2, read2, read1 - read2);
					if (n < 0)
						return equal;
					read2 += n;
				}
				for (int i=0; i<read1; i++) 
					if (buffer1[i] != buffer2[i]) 
						return equal;
			}
		}
		catch (EOFException e)
		{ /* expected */ }
		finally
		{
			// Both streams are closed on every exit path, including the early returns.
			in1.close();
			in2.close();
		}
		return equal;
	}

	/*
	 *  Looks up the version code of the installed VPN application
	 */
	public static boolean checkLegacyApi()
	{
		final String vpnPackage = "com.melbetia.openvpn.android";
		int versionCode = (new AppInfo(vpnPackage)).getVersionCode();
		// the API is only used above version code 62
		if (versionCode <= 62)
		{
			// legacyApi is cached here for resolveBindIntent. Version code 62 gives false and 63
			// gives true.
			legacyApi = false;
			return false;
		}
		else
		{
			legacyApi = true;
			return true;
		}
	}


	/*
	 *  getting a resolveInfo object back means the receiver activity exists and will respond
	 */
	public static boolean isReceiverInstalled()
	{
		Intent inspectActivityIntent = new Intent();
		// With an explicit component, resolveActivity matches only this exact receiver activity.
		final ComponentName ovpnComp = new ComponentName("com.melbetia.openvpn.android","com.melbetia.openvpn.android.MarbleReceiverActivity");
		inspectActivityIntent.setComponent(ovpnComp);
		final PackageManager pManager=(Main.context.getPackageManager());
		final ResolveInfo rI = pManager.resolveActivity(inspectActivityIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return (rI != null);

	}

	public void sendProfile(String profile)
	{

		// short circuit if we can't do anything
		if (!ready||!serviceAvailable) return;
		// keep the profile, it is sent once the service is bound
		pendingProfile = profile;
		// Not bound yet: onServiceConnected sends pendingProfile through the pendingGetProfile
		// branch.
		if (remoteService == null)
		{
			pendingAction = pendingGetProfile;
			bindService();
		}
		else
		{
			try
			{
				remoteService.startVpn(pendingProfile);
			}
				catch (DeadObjectException doe)
				{
				// stale (wrong Service PID) or missing binding, rebind!
				pendingAction = pendingGetProfile;
				bindService();
				}
				catch (RemoteException e)
				{
					AppLogger.logError(getClass().getSimpleName(), "Exception communicating with remote service" + e);
				}
			}
		}

	/**
	 * Throws NameNotFoundException when the package is absent. key is the raw resource id of the
	 * expected signature bytes.
	 */
	boolean checkSignature(String vpnPackage, int key) throws PackageManager.NameNotFoundException, IOException
	{
		Signature[] cert;
		cert = Main.context.getPackageManager().getPackageInfo(vpnPackage, PackageManager.GET_SIGNATURES).signatures;
		// only the first signature is compared
		return streamsEqual(new ByteArrayInputStream(cert[0].toByteArray()), Main.context.getResources().openRawResource(key));
	}

	/*
	 * Looks up the bind intent again; only done when the version check passed
	 */
	public boolean resolveBindIntent()
	{
		// Runs the service query again on every call, which can also set ready and
		// serviceAvailable.
		if (legacyApi)
		{
			bindIntent = findServiceIntent();
			if (bindIntent != null) return true;
			return false;
		}
		return false;

	}

	public boolean isReady()
	{
		return ready;
	}

	public void bindService()
	{
		// bindIntent is non-null only after findServiceIntent succeeded, and serviceAvailable is
		// true only then. startService keeps the remote service started independently of this
		// binding.
		if (!ready||!serviceAvailable) return;
		Main.context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
		Main.context.startService(bindIntent);
	}

	public void stopVpn()
	{
		if (!ready||!serviceAvailable) return;
		if (remoteService == null)
		{
			pendingAction = pendingStopVPN;
			bindService();
		}
		else
		{
			try
			{
				remoteService.stopVpn();
			}
				catch (DeadObjectException doe)
				{
				// stale (wrong Service PID) or missing binding, rebind!
				pendingAction = pendingStopVPN;
				bindService();
				}
				catch (RemoteException e)
				{
					AppLogger.logError(getClass().getSimpleName(), "Exception communicating with remote service" + e);
				}
			}
	}

	public void startVpn()
	{
	
		// The bind intent is resolved again first. If that fails, nothing happens.
		if (!isReady() || !resolveBindIntent())
			{

			}
		else
			{
			if (remoteService == null)
				{
				pendingAction = pendingStartVPN;
				bindService();
				}
			else if (remoteService != null)
				{
					try
					{
					remoteService.pauseVpn();
					}
					// stale (wrong Service PID) or missing binding, rebind!
					catch (DeadObjectException doe)
					{
					pendingAction = pendingStartVPN;
					bindService();
					} catch (RemoteException e) { e.printStackTrace(); }
				} 
			}
	}
	
	// finds a service answering the API intent that carries the expected signature
	Intent findServiceIntent()
	{
		List<ResolveInfo> services;
		services = Main.context.getPackageManager().queryIntentServices(serviceIntent, 0);
		Intent result = null;
		// if it isn't signed as expected, ignore it
		for (ResolveInfo info : services)
			try
			{
				// Set before the signature check, so ready only means some service answered the
				// intent.
				ready = true;
				// Services whose first signature differs from the raw resource are skipped. An
				// exception from the check is logged and the next candidate is tried.
				if (!checkSignature(info.serviceInfo.packageName, R.raw.pub_sig_movpn)) continue;
				result = new Intent(serviceIntent);
				result.setComponent(new ComponentName(info.serviceInfo.packageName,info.serviceInfo.name));
				serviceAvailable = true;
				// The first service with a matching signature wins.
				break;
			}
				catch(Exception e)
				{
						AppLogger.logError(getClass().getSimpleName(), "Exception finding valid service" + e);
				}
			return result;
	}

	@Override
	public void onServiceConnected(ComponentName cname, IBinder binder)
	{
		
		remoteService = VpnApiService.VpnApiStub.asInterface(binder);

		try
		{
			// A failed registration is only logged, and the pending action still runs.
			remoteService.registerCallback(callback);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		// remoteService is now set, so the replayed call goes straight to the remote method
		// instead of binding again.
		if (pendingAction == pendingGetProfile)
			sendProfile(pendingProfile);
		else if (pendingAction == pendingStopVPN)
			stopVpn();
		else if (pendingAction == pendingStartVPN)
			startVpn();
		// Cleared after the replay so that a later connect does not repeat it.
		pendingAction = 0;
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		try
		{
			// Uses the old binder. A failure is only logged, and remoteService keeps its
			// reference.
			remoteService.unregisterCallback(callback);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

}
