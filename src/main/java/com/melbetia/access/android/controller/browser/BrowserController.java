/*
 * Ties the browser screen to the rest of the app. It turns tagged notifications from five handler
 * chains, toolbar clicks, address-bar actions and WebView download requests into toasts, dialogs
 * and calls on the BrowserActivity. Dialogs work through shared state: a method sets
 * pendingAction, and sometimes riskAction or rootAction, then shows a dialog with this object as
 * listener. onIndexChanged runs that action only when the positive button is pressed, then clears
 * it. Download progress arrives either as chain tags, posted as toast runnables, or through
 * DownloadReceiver, which matches DownloadManager completions against pendingDownloads. The
 * activity constructor subscribes to the chains, and unregisterListeners undoes it.
 */
package com.melbetia.access.android.controller.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbetia.access.android.BackgroundUiHandler;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.policy.EventLogger;
import com.melbetia.access.android.ui.BrowserActivity;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.utils.AppInfo;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.Base64Encoder;
import com.melbetia.access.android.utils.FileDownloadManager;
import com.melbetia.access.android.utils.FileUtils;
import com.melbetia.access.android.utils.RootDetector;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class BrowserController implements View.OnClickListener, DownloadListener, AdapterView.OnItemClickListener,
TextView.OnEditorActionListener, EventHandler, OnIndexChangedListener {
    /**
     * Shared instance. getInstance builds one with the no-argument constructor, which leaves
     * activity null, unless setInstance has installed one first.
     */
    private static BrowserController instance = null;
    BrowserActivity activity;
    private String dialogTitle = null;
    private String dialogMessage = null;
    private String dialogPositiveText = null;
    private String dialogNegativeText = null;
    /**
     * Set to true by the home button; this class never sets it back.
     */
    public boolean homeClicked = false;
    private boolean positiveClicked = false;
    DownloadReceiver downloadReceiver = null;

    private HistoryManager browserState;
    private int lastDownloadStatus = -1;

    private static int retryCount = 0;
    private static int maxRetries = 0;
    /**
     * Action that runPendingAction performs when a dialog's positive button is pressed: 6 opens or
     * reports the downloaded file, 1000 exits, and 1001 resolves a risk or root dialog.
     * onIndexChanged resets it to 0 after any button.
     */
    private int pendingAction;
    /**
     * Outcome of checkRootStatus: 1 for ALLOW, 5 for WARN and 2 for DENY. It becomes -1 once the
     * resulting dialog has been handled.
     */
    private int rootAction;
    protected long sentinelId = -10L;
    /**
     * Set to 7 while the risk DENY dialog is pending, and to -1 after it is acted on.
     */
    private int riskAction;
    /**
     * True while a risk or root dialog is showing, and handle shows no new risk dialog while it is
     * set. It is cleared in runPendingAction, or when the WARN dialog is closed with a
     * non-positive button.
     */
    public static boolean dialogActive = false;
    
    /**
     * Download ids waiting for completion. DownloadReceiver looks them up and removes them after
     * casting to int, so entries must be keyed by Integer values to match.
     */
    public static HashMap pendingDownloads = new HashMap();

    private HandlerChain notificationSubscription;
    private String downloadTitle = "";
    private boolean receiverPaused;
    /**
     * Stops showDialogForType(1) from stacking blocked-URL dialogs; onIndexChanged clears it on
     * any button.
     */
    private boolean blockDialogShown = false;
    private DialogManager dialog = null;
	private String downloadPath = "";
    /**
     * Relative folder named in download toasts. DownloadCompletedToast puts the external storage
     * root in front of it.
     */
    public static String downloadDirectory = "Download/Marble";
	private String baseUrl = null;
	private final int defaultState = 1;
	/**
	 * Last status text written by queryDownloadStatus, e.g. " completed", and read by
	 * DownloadReceiver.
	 */
	public static String downloadStatus;
	/**
	 * DownloadManager id to query. While it is -1, queryDownloadStatus does not filter by id and
	 * reports the first row of any status.
	 */
	private long downloadId = -1;
	private String fileName = "";
	private String mimeType ="";
	private String downloadUri ="";
	
    public BrowserController()
	{
		
	}
	/**
	 * Binds to the activity, subscribes to the notification chains at once, and creates the
	 * download receiver without registering it; resumeReceiver does the registering.
	 */
	public BrowserController(BrowserActivity bs)
	{
		this.activity = bs;
		this.registerNotificationListeners();
		
		this.browserState = HistoryManager.getInstance();
		downloadReceiver = new DownloadReceiver();
		
	}

    public static BrowserController getInstance(){
	      if(instance == null){
	         instance = new BrowserController();
	      }
	      return instance;
   }
	/**
	 * Starts a ControllerThread bound to this controller; each call starts another thread.
	 */
	public void startWatcher()
	{
		Thread t = new ControllerThread(this);
		t.start();
	}
	
	private void runPendingAction(){ 
		
		switch (pendingAction) { 
		// open or report a downloaded file
		case 6:
		    try
			{
		    	// Both downloadUri and downloadPath must be non-empty; otherwise a generic toast
		    	// points the user to the downloads on the SD card.
		    	if(downloadUri != null && ! downloadUri.equals("") && !downloadPath.equals(""))
		    	{
					File file = new File(downloadPath);
					String extension = FileUtils.getFileExtension(file);
					String mimeType = FileUtils.getMimeType(file);
					positiveClicked = false;
					// Only PDFs are handed to another app, through ACTION_VIEW with the file's
					// MIME type. Other types only get a toast, with the absolute path replacing
					// the "?" placeholder.
					if (extension.equalsIgnoreCase("pdf"))// if extension is pdf then open it in another app
					{
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(downloadUri), mimeType);
					    activity.startActivity(intent);
					}
					else
					{
						 String fileSaveMsg = activity.getString(R.string.download_success_message);
						 fileSaveMsg = fileSaveMsg.replace("?", file.getAbsolutePath());
						 Toast.makeText(Main.context, fileSaveMsg, Toast.LENGTH_LONG).show();	
					}
		    	}else{
		    		Toast.makeText(activity, "Please check the file in the downloads on sd card!", Toast.LENGTH_LONG).show();
		    	}
			}
			catch(Exception e)
			{
				// Reached when startActivity finds no app for the view intent, or on any other
				// exception in the block.
				String noAppMsg = activity.getString(R.string.no_app_found);
				Toast.makeText(activity, noAppMsg, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		    
		    
		    break;
		// exit the browser
		case 1000:
			// Makes this activity current in Main before exiting the app, then posts a
			// notification through Main.
			Main.setCurrentActivity(activity);
			activity.exitApp();  
            Main.postToChain(42, null, 8);
			break;
		case 1001: 
			// Each check is independent, so a pending risk DENY and a pending root dialog are both
			// resolved, and the security list is opened once per match.
			if(riskAction==7) 
			{ 
				riskAction=-1;
				activity.openSecurityList();
				dialogActive=false;
			} 
			if (rootAction == 2) { 
				rootAction = -1; 
				activity.openSecurityList(); 
				dialogActive=false;
			} 
			if (rootAction == 5) { 
				rootAction = -1; 
				activity.openSecurityList(); 
				dialogActive=false;
			} 
			break; 
			
		default:
			break;
		}
		
	}
	public void setInstance( BrowserController instance ){
        BrowserController.instance = instance;
     }
	/**
	 * Dispatches chain notifications by tag. It returns 3 for unknown tags, and for risk tags
	 * while paused or disabled. It returns -1 after posting toast or UI-thread work, or after
	 * finishing on tag 42, and 2 otherwise, including tag 25 when progress is not 1. The data
	 * depends on the tag: an Object[] for 0, 56, 57 and 58, an Operation for 23, 25, 54 and 64,
	 * and a Boolean for 72.
	 */
	@Override
	public int handle(int mtag, Object data) {
		int notHandled = 3;
		switch (mtag) {
		// download failed
		case 0:
		{
			// Expects {fileName, Integer errorCode, filePath}. The posted runnable also deletes
			// the file at filePath.
			Object data0[] = (Object[]) data;
			String failedFileName = (String) data0[0];
			int errorCode = (Integer) data0[1];
			String filePath = (String) data0[2];

			AppLogger.logDebug(
					"Test",
					"BrowserController: downloadFailed: fileName->"
							+ failedFileName + " errorCode->" + errorCode);

			// The toast work goes through BackgroundUiHandler rather than running on the notifying
			// thread.
			BackgroundUiHandler.getHandler().post(
					new DownloadFailedToast(this, failedFileName, filePath));
			return -1;
		}
		case 23:
		{
			Operation op = (Operation) data;
			int status = op.getProgress();

			// A progress of 1 exits the app. Any other value sets pendingAction 1001, hides the
			// progress indicator and shows an error dialog built from the operation.
			if (status == 1) {
				activity.exitApp();
				return 2;
			}
			this.pendingAction = 1001;
			activity.hideProgress();

			DialogManager.getInstance().showErrorDialog(
					activity, op.getProgress(), op, this);

			return 2;
		}
		case 25:
			if (((Operation) data).getProgress() == 1) {
				activity.finish();
				return 2;
			}
			break;
		// terminate
		case 42:
			activity.finish();
			return -1;
		// risk magnitude get / update
		case 54:
		case 64: {
			// Risk tags are returned as unhandled while the receiver is paused or while risk-based
			// auto remediation is off in PolicyStore.
			if (receiverPaused
					|| (!PolicyStore.isRiskScoreBasedAutoRemediationEnabled()))
				return notHandled;
			if (dialogActive) // Don't show dialog if other dialog is opened.
			{
				return 2;
			}
			Operation op = (Operation) data;
			// Only a progress of 1 is acted on, and the result string is mapped to an action. With
			// no action, the root check runs instead. Only "DENY", in any case, opens a dialog, so
			// any other action passes silently.
			if (op.getProgress() == 1) {
				Object ptr = PolicyStore.getRiskScoreAction(op.getResult().toString(), 2);
				String riskMagnitudeAction = null;
				if (ptr != null)
					riskMagnitudeAction = (String)ptr;
				if (ptr == null || riskMagnitudeAction == null) {
					checkRootStatus();
				} 
				else{
					if (riskMagnitudeAction
							.equalsIgnoreCase("DENY")) {
						showDenyDialog();
						dialogActive=true;
					}
				}
			}

			return 2;
		}
		// download started
		case 56:
		{
			
			Object data0[] = (Object[]) data;
			 String fileName = (String) data0[0];
			AppLogger.logDebug(
					"Test",
					"BrowserController: downloadStarted: fileName->"
							+ fileName);

			BackgroundUiHandler.getHandler().post(
					new DownloadStartedToast(this, fileName));
			return -1;
		}
		// download completed
		case 57:
		{
			// Expects {filePath, fileName}; only the path reaches the toast.
			Object data0[] = (Object[]) data;
			String completedFilePath = (String) data0[0];
			String downloadedFileName = (String) data0[1];

			AppLogger.logDebug(
					"Test",
					"BrowserController: downloadStarted: filePath->"
							+ completedFilePath);

			BackgroundUiHandler.getHandler().post(
					new DownloadCompletedToast(this, completedFilePath));
			return -1;

		}
		// plain toast message
		case 58: {
			// Expects an Object[] whose first element is the message text.
			BackgroundUiHandler.getHandler().post(
					new ToastMessageRunnable(this, (String) ((Object[]) data)[0]));
			return -1;
		}

		// connection status changed
		case 72: { 
			Boolean connectionStatus = (Boolean) data; 	
			activity.runOnUiThread(new NetworkStateTask(this));
			return -1;
		} 
		// browser refresh
		case 73:
			
			activity.runOnUiThread(new BrowserRefreshTask(this));			
            return -1;
		default:
			return notHandled;
		} 
		return 2;
	}

	/**
	 * Called with the dialog button that was pressed. It clears blockDialogShown first and runs
	 * the pending action only for BUTTON_POSITIVE. Any other button clears the WARN root state, so
	 * later risk dialogs can show. pendingAction becomes 0 afterwards in every case, so an action
	 * runs at most once per dialog.
	 */
	@Override
	public void onIndexChanged( int op ){
	      blockDialogShown = false;

	      switch( op ){
	         case android.content.DialogInterface.BUTTON_POSITIVE : 
	        	  positiveClicked = true;
	        	  runPendingAction();
	        	  break;
	         default:
	        	  if (rootAction == 5) {
	        		  rootAction = -1;
	        		  dialogActive = false;
	        	  }
	            break;
	      }

	      // by default, set pending action to nothing after close.
	      this.pendingAction = 0;

}

    public void reportBlockedUrl(String url, String action)
    {
    	
    	long timeVisited = new Date().getTime();
    	baseUrl = url;
    	String arr[] = url.split("//");
    	if(arr!=null && arr.length >= 2)
    	{
	   		 String arr2[] = arr[1].split("/");
   		 
	   		 baseUrl = arr[0]+"//"+arr2[0];
	   		
    	}
    	
    	AppLogger.logInfo("split","split: "+baseUrl);
    	// The full URL, not baseUrl, is Base64-encoded from its default-charset bytes and logged
    	// with the visit time in milliseconds.
    	String encodedUrl = Base64Encoder.encode(url.getBytes());
		EventLogger.getInstance().logBlockedUrl(encodedUrl, action, timeVisited);
		
	}

	/**
	 * Sets riskAction 7 and pendingAction 1001, so OK on this dialog opens the security list
	 * through runPendingAction.
	 */
	public void showDenyDialog() { 
		riskAction = 7;
		pendingAction = 1001; 
		String title = activity.getString(R.string.dlg_risk_deny_title, "Secure Browser"); 
		String msg =activity.getString(R.string.dlg_risk_deny_msg);
		String posMsg = activity.getString(R.string.dlg_ok);	
		dialog = DialogManager.getInstance();
		dialog.showTitledMessageDialog(activity, msg, title, posMsg, this);
	} 
	
	public void setProgressVisibility(int visibility)
	{
		activity.setProgressVisibility(visibility);
	}
	
	public void openInNewTab(String url, String Title){
		activity.openNewTab(url, Title);
	}
	
	 public void showNetworkErrorDialog() {

			// Returns early only when an activity exists and is finishing. The dialog cannot be
			// cancelled and closes only through its OK button's DismissDialogListener.
			if (null != activity) {
				if (activity.isFinishing()) {
					return;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

			String msg = activity.getString(R.string.msg_network_unavailable);

			builder.setTitle(activity.getString(R.string.networkErrorTitle));

			builder.setMessage(msg);

			builder.setPositiveButton(android.R.string.ok,
					new DismissDialogListener(this)).setCancelable(false);

			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();

		}
	 /**
		 * Method to display corresponding dialog depending upon the type received.
		 * @param type
		 */
		public void showDialogForType(int type) {
			// Types 1000, -6, 1, 2, 3, 4 and 6 set pendingAction 1001 before a one-button dialog.
			// Type 5 sets 5 and asks with two buttons whether to replace an existing file. Other
			// types show nothing.
			switch (type) {
			// low memory
			case 1000:
				dialogTitle = activity.getString(R.string.dlg_title_alert);
				dialogMessage = activity.getString(R.string.dlg_msg_low_memory);
				pendingAction = 1001;
				DialogManager.getInstance().showMessageDialog(activity, dialogMessage, dialogTitle, this);
				break;
			// connection error
			case -6:
				dialogTitle = activity.getString(R.string.networkErrorTitle);
				dialogMessage = activity.getString(R.string.error_connect);
				pendingAction = 1001;
				DialogManager.getInstance().showMessageDialog(activity,
						dialogMessage, dialogTitle, this);
				break;
			
			// blocked URL
			case 1:
				dialogTitle = activity.getString(R.string.blockUrlDialogTitle);
				dialogMessage = activity.getString(R.string.blockUrlDialogMessage);
				
				pendingAction = 1001;
				// A blocked URL stops the loading indicator. The dialog shows only if one is not
				// already up.
				if(activity.getProgressVisibility()==View.VISIBLE)
				{
					activity.setProgressVisibility(View.GONE);
				}
				if(!blockDialogShown)
				{
					blockDialogShown = true;
					DialogManager.getInstance().showMessageDialog(activity, dialogMessage, dialogTitle, this);
				}
				break;
			// DLP: page blocked
			case 3:
				dialogTitle = activity.getString(R.string.DLPblockMessageTitle);
				dialogMessage = activity.getString(R.string.DLPblockPageDialogMessage);
				
				pendingAction = 1001;
				DialogManager.getInstance().showMessageDialog(activity, dialogMessage, dialogTitle, this);
				break;
			// DLP: file download blocked
			case 4:
				dialogTitle = activity.getString(R.string.DLPblockMessageTitle);
				dialogMessage = activity.getString(R.string.DLPblockFileDialogMessage);
				
				pendingAction = 1001;
				DialogManager.getInstance().showMessageDialog(activity, dialogMessage, dialogTitle, this);
				break;
			// DLP: file upload blocked
			case 6:
				dialogTitle = activity.getString(R.string.DLPblockMessageTitle);
				dialogMessage = activity.getString(R.string.DLPblockFileUploadDialogMessage);
				
				pendingAction = 1001;
				DialogManager.getInstance().showMessageDialog(activity, dialogMessage, dialogTitle, this);
					
				break;
			// DLP: printing blocked
			case 2:
				dialogTitle = activity.getString(R.string.DLPblockMessageTitle);
				dialogMessage = activity.getString(R.string.DLPblockPrintPageDialogMessage);
				
				pendingAction = 1001;
				DialogManager.getInstance().showMessageDialog(activity, dialogMessage, dialogTitle, this);

				break;
			// file already exists, confirm replace
			case 5:
				dialogTitle = activity.getString(R.string.file_already_exist_text);
				dialogMessage = activity.getString(R.string.file_replace_message);
				dialogPositiveText = activity.getString(R.string.ok);
				dialogNegativeText = activity.getString(R.string.cancelButtonText);
				
				pendingAction = 5;
				DialogManager.getInstance().showTwoButtonMessageDialog(activity, dialogMessage, dialogTitle,dialogPositiveText, dialogNegativeText, this);
				
				break;
			default:
				break;
			}
		}
		/**
		 * Method to know the current state of the loading process
		 */
		public int getProgressVisibility() {
			return activity.getProgressVisibility();
		}
		public void showExitDialog() {
			// OK on this dialog runs action 1000, which exits the app.
			pendingAction = 1000;
			dialogTitle = activity.getString(R.string.dlg_exit_title);
			dialogMessage = activity.getString(R.string.dlg_exit_msg);
			
			String posBtnText = activity.getString(R.string.dlg_exit_btn);
			
			String negBtnText = activity.getString(R.string.dlg_cancel);
			DialogManager.getInstance().showTwoButtonMessageDialog(activity,
					dialogMessage, dialogTitle, posBtnText, negBtnText, this);
			
		}
		
		public void unregisterListeners() {
			// Mirrors registerNotificationListeners for the same five chains. Unregistering a
			// receiver that is not registered throws, which is caught and printed.
			ChainRegistry.getChain(3).removeHandler(this);
			ChainRegistry.getChain(8).removeHandler(this);
			ChainRegistry.getChain(12).removeHandler(this);
			ChainRegistry.getChain(16).removeHandler(this);
			ChainRegistry.getChain(17).removeHandler(this);
			if (null != downloadReceiver) {
				try {
					activity.unregisterReceiver(downloadReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}


		public void checkRootStatus() {

				// switch for JailBrokeDeviceAction: ALLOW, WARN, DENY
				AppLogger.logInfo("root", " browser controller getJailBrokeDeviceAction");
				// Does nothing unless RootDetector reports a compromised device; the policy's
				// action then decides. ALLOW sets rootAction 1 with no dialog. WARN (5) shows OK
				// and Cancel, and DENY (2) shows OK only; for both, OK opens the security list
				// through action 1001. Any other value shows an internal-error dialog whose OK
				// exits through action 1000.
				if(RootDetector.isSecurityCompromised())
				{
					String action = PolicyStore.getReadyInstance().getJailBrokeDeviceLoginAction();
					AppLogger.logInfo("root", " browser controller action: "+action);
					if(action.equalsIgnoreCase("ALLOW"))
					{
						rootAction = 1;
					}
					else if(action.equalsIgnoreCase("WARN"))
					{
							
						rootAction = 5;
						pendingAction = 1001;
						String msg =activity.getString(R.string.msg_phone_rooted_warning);
						String title = activity.getString(R.string.rootedPhoneWarningTitle);
						String posMsg = activity.getString(R.string.ok);
						String negMsg = activity.getString(R.string.dlg_cancel);
						dialog = DialogManager.getInstance();
						dialog.showTwoButtonMessageDialog(activity, msg, title,
								posMsg, negMsg, this);
						dialogActive=true;
					}
					else if(action.equalsIgnoreCase("DENY"))
					{
						
						rootAction = 2;
						pendingAction = 1001;
						String msg =activity.getString(R.string.msg_phone_rooted_info);
						String title = activity.getString(R.string.titleDeny);
						String noBtnText = activity.getString(R.string.ok);
						dialog = DialogManager.getInstance();
						dialog.showTitledMessageDialog(activity, msg, title, noBtnText, this);
						dialogActive=true;
						
					}
					else
					{
						pendingAction = 1000;
						String title = activity.getString(R.string.dlg_internal_error_title);
						String dlgmsg = activity.getString(R.string.dlg_noTags_received);
						String okBtnText = activity.getString(R.string.ok);
						DialogManager.getInstance().showTitledMessageDialog(activity,
								dlgmsg, title, okBtnText, this);
						dialogActive=true;
					}
				}

			
		}

		/*
		 * Returns title, local URI and status of the first matching download, or null.
		 */
		public Object[] queryDownloadStatus() {
			DownloadManager downloadManager = (DownloadManager) activity
					.getSystemService(Context.DOWNLOAD_SERVICE);
			// mandatory - set filter by status, message, or reason
			DownloadManager.Query q = null;
			q = new DownloadManager.Query();
			if (q != null) {
				// Every status is included, so without an id filter the first row can be any
				// download the manager holds.
				q.setFilterByStatus(DownloadManager.STATUS_FAILED
						| DownloadManager.STATUS_PAUSED
						| DownloadManager.STATUS_RUNNING
						| DownloadManager.STATUS_PENDING
						| DownloadManager.STATUS_SUCCESSFUL);
				if (downloadId != -1) {
					q.setFilterById(downloadId);
				}
			}
			Cursor c = downloadManager.query(q);
			Object result[] = null;
			// Only the first row is read, and the cursor is closed on both branches before
			// returning.
			if (c.moveToFirst()) {
				String title = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_TITLE));
				String url = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				int status = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				result = new Object[] { title, url, status };
				// For example, SUCCESSFUL stores " completed", which DownloadReceiver shows as
				// "Downloading  completed". Only the failed text carries downloadTitle.
				switch (status) {
				case DownloadManager.STATUS_FAILED:
					downloadStatus = (String) (downloadTitle + " failed");
					break;
				case DownloadManager.STATUS_PAUSED:
					downloadStatus = (String) (" paused");
					break;
				case DownloadManager.STATUS_PENDING:
					downloadStatus = (String) (" pending");
					break;
				case DownloadManager.STATUS_RUNNING:
					downloadStatus = (String) (" running");
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					downloadStatus = (String) (" completed");
					break;

				}
				c.close();
				return result;
			} else {
				c.close();
				return null;
			}
		}

		

		/*
		 * Re-registers the download-complete receiver
		 */
		public void resumeReceiver() {
			// Clears the pause flag, then unregisters before registering so the receiver is not
			// registered twice. The first unregister throws when nothing is registered, and that
			// is caught. The receiver listens for ACTION_DOWNLOAD_COMPLETE.
			receiverPaused = false;
			if (downloadReceiver != null) {
				try {
					activity.unregisterReceiver(downloadReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				activity.registerReceiver(downloadReceiver, new IntentFilter(
						DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		}

		/*
		 * Marks the receiver as paused
		 */
		public void pauseReceiver() {
			// Only sets the flag. The receiver stays registered, but handle stops acting on risk
			// tags 54 and 64.
			receiverPaused = true;
		}

		public void registerNotificationListeners(){
	            // Subscribes to chains 3, 8, 12, 16 and 17, each with the value 1000.
	            // notificationSubscription ends up holding chain 17.
	            this.notificationSubscription = ChainRegistry.getChain(3);
	            this.notificationSubscription.addHandler( this, 1000 );

	       notificationSubscription = ChainRegistry.getChain(8);
	       		notificationSubscription.addHandler(this, 1000);

	       		notificationSubscription = ChainRegistry.getChain(12);
	       		notificationSubscription.addHandler(this, 1000);

	       		notificationSubscription = ChainRegistry.getChain(16);
	       		notificationSubscription.addHandler(this, 1000);

	       		notificationSubscription = ChainRegistry.getChain(17);
	       		notificationSubscription.addHandler(this, 1000);
	     
	     }

		
	    @Override
		public void onClick(View v) {
			activity.hideKeyboard();
			switch(v.getId()){
			case R.id.settings:
				activity.openMenuOnAttach = true;
					// Below API 11, the menu opens through onAttachedToWindow, which reads
					// openMenuOnAttach. Newer versions show a popup menu anchored on the button.
					if(Build.VERSION.SDK_INT < 11)
					{
						activity.onAttachedToWindow();
					}else
					{	
						activity.showPopupMenu(v);
					}
				break;
			case R.id.addTabBttn:
				openInNewTab(activity.getString(R.string.about_blank), activity.getString(R.string.new_tab));
				break;
			case R.id.previousPage:
			{
				WebView current = activity.getCurrentWebView();
				if(current != null)
				{
					// The back and forward buttons and the URL bar are refreshed right after
					// navigation, so they match the WebView's new position.
					current .goBack();
					activity.updateBackButton(current); activity.updateForwardButton(current);
					activity.updateUrlBar(current.getUrl());

				}
				break;
			}
			case R.id.nextPage:
			{
				WebView current = activity.getCurrentWebView();
				if(current != null)
				{
					current.goForward();
					activity.updateBackButton(current); activity.updateForwardButton(current);
					activity.updateUrlBar(current.getUrl());
				}
				break;
			}
			case R.id.goButton:
				// The page action menu is refused with a toast while the progress indicator is
				// visible.
				if(activity.getProgressVisibility()==View.VISIBLE) {
					Toast.makeText(activity, "Wait until page is completely loaded",Toast.LENGTH_LONG).show();
				}else {
					activity.showPageActionMenu(v);
				}
	            break;
			case R.id.refreshButton:
			{
				activity.getCurrentWebView();
				activity.reloadCurrentTab();
				break;
			}
			case R.id.phoneStatus:
				activity.openSecurityList();
				break;
			case R.id.home:
				homeClicked = true;
				activity.refreshHomeTab();
				break;
			case R.id.zoom:
				activity.toggleFullscreen();
				break;

			// Both zoom buttons toggle fullscreen.
			case R.id.zoomOut:
				activity.toggleFullscreen();
				break;
			case R.id.tabindicator:
				activity.showTabs();
				break;
			}
		}
		
		 public class DownloadReceiver extends BroadcastReceiver
			{
				@Override
				public void onReceive(final Context context, Intent intent) 
				{
					// Falls back to -1 when the broadcast carries no id.
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
					 
					// Only downloads recorded in pendingDownloads are handled. The id is removed
					// first, so a repeated broadcast for it is ignored. The long id is cast to int
					// before the lookup, so ids above Integer.MAX_VALUE wrap.
					if(pendingDownloads.containsKey((int)downloadId))
					{
					 
						pendingDownloads.remove((int)downloadId);
					
						// Sets the outer downloadId so queryDownloadStatus reports this download
						// only.
						BrowserController.this.downloadId = downloadId;
						Object obj[] = queryDownloadStatus();
						if (obj == null) {
							return;
						}
						 
						String title = (String) obj[0];
						String uri = (String) obj[1];
						int status = (Integer) obj[2];
						String msgdownloading = "Downloading "+downloadStatus ;
						Toast.makeText(activity, msgdownloading, Toast.LENGTH_LONG).show();
							
						 if( status == DownloadManager.STATUS_SUCCESSFUL ) 
						 {
							 // The local URI is turned back into a file path to check that the
							 // file exists. The success message replaces "*" with the title and
							 // "?" with downloadDirectory.
							 File file = new File(Uri.parse(uri).getPath());
							 String extension = FileUtils.getFileExtension(file);
							
							 if( !file.exists() )
							 {
								 String filenotdownloaded = "File not downloaded";
								 Toast.makeText(activity, filenotdownloaded, Toast.LENGTH_LONG).show();
							 }
							 else if(extension.contains("pdf"))
							 {
								 Message m = new Message();
								 m.what = 1;
								 m.obj = obj;
							 }
							 else
							 {
								 String fileSaveMsg = activity.getString(R.string.fileSaveMessage).replace("*", title);
								 fileSaveMsg = fileSaveMsg.replace("?", downloadDirectory);
								 Toast.makeText(activity, fileSaveMsg, Toast.LENGTH_LONG).show();	
							 }
						}
					}

				}
			}
		
		/**
		 * The file name is guessed from the URL, Content-Disposition and MIME type. An allowed
		 * download starts the FileDownloadManager service with "URL" and "FILENAME" extras, or
		 * shows a toast when no SD card is available. A disallowed one is reported as
		 * "file_download" and gets DLP dialog type 4.
		 */
		@Override
		public void onDownloadStart(String fullUrl, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			activity.onDownloadRequested();
			String filename = URLUtil.guessFileName(fullUrl, contentDisposition, mimetype);
			if(UrlFilter.getInstance().isDownloadAllowed(fullUrl))
			{
				fullUrl.substring(fullUrl.lastIndexOf('/') + 1);

				if(AppInfo.isSdCardAvailable())
				{ 
					 Intent fileDownloaderService = new Intent( activity, FileDownloadManager.class);
					 fileDownloaderService.putExtra("URL",fullUrl);
					 fileDownloaderService.putExtra("FILENAME",filename);
					 activity.startService(fileDownloaderService );
				}
				else{
					String nosdcard = activity.getString(R.string.no_sdcard_text);
					Toast.makeText(activity, nosdcard, Toast.LENGTH_LONG).show();
				}

			}
			else{
				reportBlockedUrl(fullUrl, "file_download");
				showDialogForType(4);
			}

		}
		
		
		/**
		 * Edittext
		 */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			
			// Only IME_ACTION_GO loads the URL. Returning false leaves every action unconsumed, GO
			// included.
			if(actionId == EditorInfo.IME_ACTION_GO)
			{
				activity.loadUrlFromBar();
				activity.hideKeyboard();
			}
			return false;
		}

		@Override
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			
			// Any item click loads whatever the URL bar holds; position and id are not read.
			activity.loadUrlFromBar();
		}

}
