/*
 * Application subclass that holds process-wide state in static fields and coordinates startup and
 * session services. onCreate stores the context, registers ActivityTracker, prepares the database
 * and BackgroundUiHandler. It then calls initialize directly when the stored migration value is
 * Version2; otherwise StartupThread migrates first and runs initialize on the background handler,
 * but only if the migration succeeds. Session methods start and stop the auto-lock thread, the VPN
 * polling thread and the auto-update timer. The lock and polling threads are guarded by their
 * classes' monitors.
 */
package com.melbetia.access.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melbetia.access.android.mdm.DemoDeviceAdminReceiver;
import com.melbetia.access.android.receiver.MarbleVpnReceiver;

import java.io.File;
import java.util.Timer;

public class Main extends Application
{
	/**
	 * Set in onCreate; many methods here and in GcmRegistrationManager read it, so they must not
	 * run before onCreate.
	 */
	public static Context context = null;
	private static Timer timer;
	protected static boolean unusedFlagY;
	private static ActivityManager activityManager;
	public static String dataDirPath;
	/**
	 * Milliseconds. Set by the two setters or reloaded from the policy store by
	 * getAutolockTimeout, and passed to each new AutoLockThread.
	 */
	private static long autolockTimeout;
	public static com.melbetia.access.android.utils.AutoLockThread autoLockThread;
	public static com.melbetia.access.android.utils.VpnPollingThread vpnPollingThread;

	/**
	 * Non-null only while startAutoUpdate's task is scheduled; shutdownServices cancels and clears
	 * it.
	 */
	private static com.melbetia.access.android.utils.AutoUpdateTask autoUpdateTask = null;

	public static DevicePolicyManager devicePolicyManager=null;
	public static ComponentName adminComponent=null;
	public static boolean deviceAdminActive;
	public static boolean unusedFlagC = false;
	public static boolean unusedFlagD = false;

	public static Typeface fontRegular	= null;
    public static Typeface fontBold		= null;

	private final int unusedConstantG = 19;
	/**
	 * Fetched in initialize and stopped in shutdownServices, which checks for null first.
	 */
	static com.melbetia.access.android.network.ServerCommunicator serverCommunicator = null;
	public static boolean autolockEnabled = false;
	public static boolean unusedFlagL = false;
	public static boolean unusedFlagM = false;
	public static boolean vpnConnected = false;
	public static boolean unusedFlagO = true;
	public static boolean unusedFlagQ = true;
	/**
	 * Chooses between ServerCommunicator operations and direct form posts in
	 * GcmRegistrationManager.
	 */
	public static boolean useServerCommunicator = true ;
	public static boolean unusedFlagS = false;
	public static boolean unusedFlagT = false;
	public static boolean logoutInProgress = false;
	public static boolean unusedFlagV = false;
	public static boolean unusedFlagW = false;

	public static int unusedNumberX = 2;
	public static boolean unusedFlagZ = false;
	private static Activity currentActivity;

	// Process-wide flags the screens and controllers set and read.
	public static Main initializer = null;
	public static boolean isProduction = false;
	public static boolean loggingEnabled = false;
	public static boolean signatureCheckEnabled = true;
	public static boolean isTablet = false;
	public static boolean featuresStarted = false;
	public static boolean splashRequired = true;
	public static boolean launchedFromNotification = false;
	public static boolean uploadToServer = true;
	public static boolean activeSyncEnabled = false;
	public static boolean oemLicenseEnabled = false;
	public static boolean enterpriseLicenseRequired = false;
	public static boolean isAutoLockFeatureAvailable = false;
	public static boolean unlocked = true;
	public static boolean autoLocked = false;
	public static boolean hasPendingLaunch = false;
	public static boolean loggedOut = false;
	public static boolean sessionActive = false;
	public static boolean userActive = false;
	public static boolean appStarted = false;
	public static boolean verificationPending = false;
	public static boolean setupFlowActive = false;
	public static boolean useCompanyId = false;
	public static boolean lockScreenPending = false;
	public static boolean deviceAdminDialogShown = false;
	public static boolean deviceAdminHandled = false;
	public static boolean securityListLaunched = false;
	public static boolean securityListPending = false;
	public static boolean passwordChangePending = false;
	public static boolean passwordResponseReceived = false;
	public static boolean returnToSecurityList = false;
	public static boolean forceRootWarning = false;
	public static boolean rootWarningAccepted = false;
	public static boolean rootWarningShown = false;
	public static boolean mdmCheckSkipped = false;
	public static boolean browserActive = false;
	public static boolean securityCheckPending = false;
	public static boolean useHostName = false;
	public static boolean downloading = false;
	public static boolean downloadInProgress = false;
	public static boolean vpnRequired = false;
	public static int vpnAuthMode = 2;
	/**
	 * Loads the native library when the class is first initialized; if the library is absent,
	 * class initialization throws UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("marble-access-jni");
	}

	/**
	 * Converts minutes to milliseconds: 5 gives 5 * 60 * 1000 = 300000. The product is computed in
	 * int before it widens to long, so it overflows above 35791 minutes.
	 */
	public static void setAutolockTimeoutMinutes(int minutes){
		autolockTimeout = minutes *60 * 1000;
		com.melbetia.access.android.database.PolicyStore.setAutolockTimeout(autolockTimeout);
	}

		/**
		 * Dispatches the event to the handlers of the numbered chain taken from ChainRegistry.
		 */
		public static void postToChain(int event_code, Object data,int chain_id)
	{
		com.melbetia.access.android.notification.ChainRegistry.getChain(chain_id).dispatch(event_code,data);
	}

	public static void setAutolockTimeout(long autolockTimeout)
	{
		Main.autolockTimeout = autolockTimeout;
		com.melbetia.access.android.database.PolicyStore.setAutolockTimeout(autolockTimeout);
	}

	/**
	 * Tears services down in this order. It disconnects the VPN unless the VPN type is unset or
	 * ironkey, and only if it is connected. It then cancels the auto-update task and removes it
	 * from chain 3, cancels the timer, and stops auto-lock and VPN polling. Finally it stops the
	 * server communicator and reattaches GcmRegistrationManager to chain 3.
	 */
	public static void shutdownServices(Activity activity)
	{
		Main.logoutInProgress = false;
		if((com.melbetia.access.android.policy.VpnConfig.getInstance().getVpnType() != null) && (!com.melbetia.access.android.policy.VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")))
		{
			if(Main.vpnConnected)
			{
				com.melbetia.access.android.controller.vpn.VpnHelper.disconnect(activity);
				com.melbetia.access.android.database.PolicyStore.setVpnConnectivity(false);
				Main.vpnConnected = false;
			}
		}

		if(autoUpdateTask != null)
		{
			autoUpdateTask.cancel();
			// Removing the task from chain 3 stops later dispatches on that chain from reaching
			// the cancelled task.
			com.melbetia.access.android.notification.ChainRegistry.getChain(3).removeHandler(autoUpdateTask);
			autoUpdateTask = null;
		}
		if(timer != null)
		{
			timer.cancel();
			// Clearing timer lets startAutoUpdate schedule again, since it schedules only while
			// timer is null.
			timer = null;
		}
		Main.stopAutolock();
		Main.stopVpnPolling();
		com.melbetia.access.android.utils.AppLogger.logInfo("autoupdate", "autoupdate timer killed");
		if(serverCommunicator != null)
			serverCommunicator.stop();

		GcmRegistrationManager.getInstance().attachToChain();
	}

	/**
	 * True when the active network is connected or connecting. No connectivity service, no active
	 * network, or any exception gives false; for example, a null context before onCreate fails and
	 * is caught here.
	 */
	public static boolean isNetworkAvailable()
	{
	    boolean networkAvailable = false;

	    try
	    {
		    ConnectivityManager connectivityManager = (ConnectivityManager)Main.context.getSystemService(Context.CONNECTIVITY_SERVICE);

		    if (connectivityManager == null)
		    {
		        networkAvailable = false;
		    }
		    else
		    {
			    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			    if (activeNetworkInfo == null)
			    {
			        networkAvailable = false;
			    }
			    else
			    {
			    	networkAvailable = activeNetworkInfo.isConnectedOrConnecting();
			    }
		    }
	    }
	    catch (Exception e)
	    {
	        networkAvailable = false;
	        e.printStackTrace();
	    }

	    return networkAvailable;          
	}

	/**
	 * Each call starts a new pair of threads.
	 */
	public static void startBackgroundThreads() {
		new CsrCreatorThread().start();
		new DelayedEventThread().start();
	}
	
	/**
	 * Shifting by 20 turns bytes into whole megabytes: 3221225472 >> 20 = 3072. activityManager is
	 * set in initialize, so an earlier call throws.
	 */
	public static void logMemoryInfo(Activity activity){
	
		ActivityManager.MemoryInfo appMemInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(appMemInfo);
		
		Long megAvailable = appMemInfo.availMem >> 20;
		Long threshold = appMemInfo.threshold >> 20;
		String memInfo = "  availMemory ="+megAvailable+"  appMemInfo.availMemory ="+appMemInfo.availMem ;
		com.melbetia.access.android.utils.AppLogger.logInfo("Memory",memInfo);
	}

	public static void reserved(){
		return ;
	}
	/**
	 * Re-reads whether auto-lock is enabled. If it is, it stops any running lock thread and starts
	 * a new one with the current autolockTimeout. The AutoLockThread class monitor is shared with
	 * stopAutolock, rescheduleAutolock and updateAutolockActivity.
	 */
	public static void startAutolock(Activity activity)
	{
		synchronized(com.melbetia.access.android.utils.AutoLockThread.class)
		{
            autolockEnabled = com.melbetia.access.android.database.PolicyStore.isAutolockEnabled();
            if(autolockEnabled)
            {
            	// stopAutolock re-enters the same monitor, which Java's reentrant locks allow.
            	Main.stopAutolock();
            	autoLockThread = new com.melbetia.access.android.utils.AutoLockThread(context,autolockTimeout);
            	autoLockThread.startWithActivity(activity);
            	com.melbetia.access.android.utils.AppLogger.logInfo("autolock","autolock timer started");
            }
		}
	}
	
	/**
	 * Logs the stop line even when no thread was running.
	 */
	public static void stopAutolock() {
		
		synchronized(com.melbetia.access.android.utils.AutoLockThread.class)
		{
			if(autoLockThread != null)
			{
				autoLockThread.stopLocking();
				autoLockThread = null;
			}
		}
		com.melbetia.access.android.utils.AppLogger.logInfo("autolock","autolock timer killed");
	}
	
	/**
	 * Records the activity as current even when auto-lock is off or not running; only the thread
	 * update depends on those conditions.
	 */
	public static void rescheduleAutolock(Activity activity)
	{
		currentActivity = activity;
		synchronized(com.melbetia.access.android.utils.AutoLockThread.class)
		{
			if(autolockEnabled && autoLockThread != null)
			{
				com.melbetia.access.android.utils.AppLogger.logInfo("autolock","autolock timer rescheduling");
				autoLockThread.updateActivity(activity);
			}
		}
	}

	public static Activity getCurrentActivity()
	{
		return currentActivity;
	}
	public static void setCurrentActivity(Activity activity)
	{
		currentActivity = activity;
	}
	/**
	 * Returns -1 and leaves the field unchanged when the store has no value. Otherwise, it parses
	 * the stored milliseconds into the field and returns them. A non-numeric stored value throws
	 * NumberFormatException.
	 */
	public static long getAutolockTimeout() 
	{
		long existingAutolockTimeout = -1;
		String val = com.melbetia.access.android.database.PolicyStore.getAutolockTimeout();
		if(val != null)
		{
			autolockTimeout = Long.parseLong(val);
			existingAutolockTimeout = autolockTimeout;
		}
		
		return existingAutolockTimeout;
	}
	
	public static void updateAutolockActivity(Activity activity)
	{
		synchronized(com.melbetia.access.android.utils.AutoLockThread.class)
		{
			if(autolockEnabled && autoLockThread != null)
			{
				com.melbetia.access.android.utils.AppLogger.logInfo("autolock","autolock activity: " + activity);
				autoLockThread.setActivity(activity);
			}
		}
	}

	/**
	 * Restarts only when a polling thread already exists; with none, nothing is started.
	 */
	public static void restartVpnPolling()
	{
		synchronized(com.melbetia.access.android.utils.VpnPollingThread.class)
		{
			if(vpnPollingThread != null)
			{
				vpnPollingThread.stopPolling();
				vpnPollingThread = null;
				vpnPollingThread = new com.melbetia.access.android.utils.VpnPollingThread(context);
				vpnPollingThread.startPolling();
				com.melbetia.access.android.utils.AppLogger.logInfo("heart","VPNPollingThread started from Main");
			}
		}
	}

	/**
	 * Stops the thread but keeps the reference, so restartVpnPolling will still find it and start
	 * a fresh one.
	 */
	public static void stopVpnPolling()
	{
		synchronized(com.melbetia.access.android.utils.VpnPollingThread.class)
		{
			if(vpnPollingThread != null)
			{
				vpnPollingThread.stopPolling();
				com.melbetia.access.android.utils.AppLogger.logInfo("heart","VPNPollingThread stopped from Main");
			}
		}
	}

	private void startStartupThread() {
		new StartupThread(this).start();
	}

	/**
	 * Runs either from onCreate or, after a migration, from StartupUiTask on the background
	 * handler thread. It relies on context and dataDirPath set by onCreate. It creates the VPN
	 * polling thread without starting it; restartVpnPolling later starts a replacement.
	 */
	final void initialize()
	{
		/* Initialize the file path in activator */
		com.melbetia.access.android.controller.activation.Activator.getInstance().initFilePath(dataDirPath);

		com.melbetia.access.android.utils.AppLogger.logInfo("main","oncreate");

		final IntentFilter retryLoginFilter = new IntentFilter();
		retryLoginFilter.addAction("myintent.STATUS");
		MarbleVpnReceiver receiver = new MarbleVpnReceiver();
		// RECEIVER_EXPORTED lets broadcasts with the myintent.STATUS action from other apps reach
		// MarbleVpnReceiver.
		registerReceiver(receiver, retryLoginFilter, RECEIVER_EXPORTED);
		com.melbetia.access.android.utils.AppLogger.logInfo("Main", "init malware and webserviceComm");
		serverCommunicator = com.melbetia.access.android.network.ServerCommunicator.getInstance();


		fontRegular 	= Typeface.createFromAsset(context.getAssets() ,"Fonts/montserrat_regular.ttf");
	    fontBold 		= Typeface.createFromAsset(context.getAssets() ,"Fonts/montserrat_bold.ttf");
	    activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    devicePolicyManager = (DevicePolicyManager) getSystemService( Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, DemoDeviceAdminReceiver.class);
        // Captures the device-admin state once; GcmRegistrationManager's receiver reports this
        // flag after a successful registration.
        deviceAdminActive = devicePolicyManager.isAdminActive(adminComponent);
        com.melbetia.access.android.malware.MalwareManager.getInstance();
	    com.melbetia.access.android.utils.AppLogger.logInfo("heart","VPN polling thread in main = " +Main.vpnPollingThread );
		vpnPollingThread = new com.melbetia.access.android.utils.VpnPollingThread(context);
		com.melbetia.access.android.controller.vpn.OpenVpnController.getInstance().bindService();
	}

	/**
	 * Leaves the splash: the CSR/feature thread and the delayed routing event (101 on chain 1).
	 */
	public static void proceedFromSplash()
	{
		startBackgroundThreads();
	}

	/**
	 * Starts the autolock for the session after a login, and opens the security list (home) after an
	 * auto-lock, where the device-admin screen does not open it.
	 */
	public static void startHome(boolean open)
	{
		if (open) {
			Intent intent = new Intent(context, com.melbetia.access.android.fragmenttest.SecurityListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		// currentActivity may still be null if no screen has recorded itself; it is passed on as
		// it is.
		startAutolock(currentActivity);
		startAutoUpdate();
	}

	/**
	 * Fetches the policy (op40) every auto_update_policy minutes of the policy, when it gives them;
	 * shutdownServices stops it.
	 */
	private static void startAutoUpdate()
	{
		// A policy value of 0 or less disables updates, and an existing timer blocks a second
		// schedule. A value of 15 gives a first delay and a period of 15 * 60000L = 900000 ms,
		// computed in long.
		int minutes = com.melbetia.access.android.database.PolicyStore.getReadyInstance().getAutoUpdatePolicy();
		if(minutes > 0 && timer == null)
		{
			autoUpdateTask = new com.melbetia.access.android.utils.AutoUpdateTask();
			autoUpdateTask.register();
			timer = new Timer();
			timer.schedule(autoUpdateTask, minutes * 60000L, minutes * 60000L);
		}
	}

	/**
	 * Resumes the session whose launch was interrupted, without opening home again.
	 */
	public static void resumeLaunch(Activity activity)
	{
		hasPendingLaunch = false;
		startAutolock(activity != null ? activity : currentActivity);
	}

	public static void openStartScreen(Activity activity)
	{
		activity.startActivity(new Intent(activity, com.melbetia.access.android.ui.ActivationListActivity.class));
	}

	/**
	 * Re-reads the policy values Main keeps in memory after a new policy was applied.
	 */
	public static void reloadSettings()
	{
		// Called for its side effect of loading the stored timeout into autolockTimeout; the
		// return value is dropped.
		getAutolockTimeout();
		autolockEnabled = com.melbetia.access.android.database.PolicyStore.isAutolockEnabled();
	}

	public static void stopSession()
	{
		stopAutolock();
		stopVpnPolling();
	}

	/**
	 * Ends the signed-in session (auto-lock, logout): its login code and its auto-lock timer, which
	 * the next login starts again.
	 */
	public static void clearSession()
	{
		sessionActive = false;
		com.melbetia.access.android.database.PolicyStore.setLoginCode("");
		stopAutolock();
	}

	public static void finishActivities()
	{
		if(currentActivity != null)
		{
			currentActivity.finish();
		}
	}

	/**
	 * Clears the reference only when it holds this same object, so a late call from an older
	 * screen leaves a newer one in place.
	 */
	public static void removeActivity(Activity activity)
	{
		if(currentActivity == activity)
		{
			currentActivity = null;
		}
	}

	public static boolean isRunning()
	{
		// Running means ActivityTracker is not in its finishing phase.
		return !ActivityTracker.finishing;
	}

	public static boolean isServiceEnabled()
	{
		return com.melbetia.access.android.database.PolicyStore.isVpnControlEnabled();
	}

	@Override	
	public void onCreate()
	{
	    super.onCreate();
	    
	    // context must be set before initialize or any helper that reads Main.context runs.
	    Main.context = this;
	    initializer = this;
	    isTablet = com.melbetia.access.android.ui.UiUtils.isTablet(this);
	    registerActivityLifecycleCallbacks(ActivityTracker.getInstance());

	    // The trailing separator lets callers append file names directly.
	    dataDirPath = this.getApplicationInfo().dataDir + File.separator ;

		com.melbetia.access.android.database.AppDatabase.getInstance(); //Prepare database
		String migration_version = com.melbetia.access.android.database.PolicyStore.getMigrationVal();

		// Started before the migration branch, so StartupThread's getHandler call has a looper
		// thread to wait for.
		BackgroundUiHandler.start();

		// Version2 means the migration has already run. Any other or missing value starts
		// StartupThread, which migrates and then initializes on success.
		if(migration_version != null && migration_version.equals("Version2"))
		{
			initialize();
		}
		else
		{
			startStartupThread();
		}
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

}
