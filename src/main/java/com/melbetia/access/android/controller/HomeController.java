/*
 * Runs the home list screen. The constructor subscribes to notification chains 3, 8, 9, 10 and 14,
 * plus chain 7 while the malware scan is unfinished, and handle reacts to the operation results
 * and UI events posted on them. Before the browser opens, handleRootCheck applies the
 * rooted-device policy and onBrowserClick applies the MDM enrollment policy; either may show a
 * dialog whose HomeDialogListener reads the shared rootState, browserState and mdmState fields to
 * decide what cancel does. Confirming a dialog with code 1000 shuts services down and posts event
 * 42 on chain 8, which this same handler answers by closing the screen.
 */
package com.melbetia.access.android.controller;

import android.content.Intent;
import android.os.AsyncTask;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.ChangePasswordDialogFragment;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.policy.config.ServerPolicy;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrChangePassword;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.RootDetector;

public class HomeController implements EventHandler{
	
    private SecurityListActivity activity = null;
	private DialogManager dialog;
	private ServerPolicy policy;
	private boolean exiting;
    private HandlerChain notifier;
    /**
     * dialogType records the code of the last dialog shown: 1000 for exit or error, 1001
     * otherwise. Each HomeDialogListener keeps its own copy. rootState is 1 when the root policy
     * allows, 2 when it denies and 5 while the root warning is up.
     */
    private int dialogType, rootState;
    /**
     * Stays -1 until onBrowserClick applies an MDM action, then becomes 6 for ALLOW, 7 for WARN or
     * 8 for DENY. handleRootCheck resets it to -1 first.
     */
    private int browserState = -1;
    /**
     * Checked against 10 when a negative button is pressed; 10 ends the press with no further
     * action.
     */
    private int mdmState = -1;

    Operation response = null;

    /**
     * Joins the fixed chains first. It then either refreshes the list at once when the malware
     * scan is done, or also joins chain 7 and waits.
     */
    public HomeController(SecurityListActivity homeScreen) {
        activity = homeScreen;
        registerListeners();
        
        if (PolicyStore.isMalwareScanComplete())
            onVerifiedStart();
        else {
            notifier = ChainRegistry.getChain(7);
            notifier.addHandler(this, 1000);
            startAlternate();
        }
        policy = PolicyStore.getReadyInstance();
    }
    private void startAlternate() {
    }
    /**
	* Stuff that should only happen on a clean start-up.
	*/
	private void onVerifiedStart() {
		activity.refreshList();
	}
	
    /**
     * Most listed events return 2 and unlisted events return 3. A progress of 1 on an Operation
     * marks a completed request.
     */
    @Override
    public int handle(int event, Object object) {
        int result = -1;
        switch (event) {
        case 10:
            response = (Operation) object;
            response.getProgress();
            result = 2;
            break;

        case 11:
            response = (Operation) object;
            // progress 1: request completed
            if (response.getProgress() == 1) {
                requestHomeData();
            }
            result = 2;
            break;

        case 28:
        	if (object instanceof Operation)
        		response = (Operation) object;
            result = 2;
          break;

        case 37:
            activity.sendUpdateMessage();
            break;

        case 42:
        	activity.closeScreen();
            result = 2;
        	break;

        // Only a completed response is used: the url element of its XML body becomes the stored
        // home URL.
        case 48:
            response = (Operation) object;
            if (response.getProgress() == 1) {
            	String noteContent = (String)response.getResult();
            	PolicyStore.setHomeUrl(CustomXMLParser.getInstance().getElementContent(noteContent,"url"));
            }
            result = 2;
            break;

        case 49:
        	activity.sendUpdateMessage();
        	result = 2;
        	break;

        // The payload's string form must be an integer. "2" refreshes the list, any other number
        // does nothing more, and non-numeric text throws NumberFormatException.
        case 50:
           if(Integer.parseInt(object.toString()) == 2)
        	activity.refreshList();
           result = 2;
        	break;

        case 71:
        	activity.sendUpdateMessage();
        	result = 2;
        	break;

        default:
            result = 3;
           break;
        }
        return result;
    }

    /**
    * Request data to be shown on this screen
    */
    public void requestHomeData() {
        (new HomeDataThread(this)).start();
    }
    
    /**
     * Only the preferences item acts, by opening the change-password screen; logout and about-us
     * only log.
     */
    public void onMenuSelected(int menuIndex) {
    	
    	switch (menuIndex) {
        case R.id.logoutMenu:          
        	AppLogger.logInfo("menu", "MENU_LOGOUT selected");
         break;
        case R.id.aboutUsMenu:
        	AppLogger.logInfo("menu", "MENU_ABOUT_US selected");
         break;
        case R.id.preferencesMenu:
        	AppLogger.logInfo("menu", "MENU_PREF selected");
        	openChangePassword();
         break;
        }
    }
    
    /**
     * Request a device report in the background
     */
    public void requestModeUpdate() {
        new StatusRequestThread(this).start();
    }

      
    /**
     * Shows a continue/cancel dialog with code 1001. Continue on a tablet opens a change-password
     * fragment that cannot be cancelled.
     */
    public void showForcePasswordChangeDialog(){
      	int resultCode = 1001;
    	 dialogType = resultCode;
    	String title = activity.getString(R.string.dlg_force_pwd_change_title);
    	String msg = activity.getString(R.string.dlg_force_pwd_change_msg );
    	String okLabel = activity.getString(R.string.dlg_btn_continue);
    	String cancelLabel = activity.getString(R.string.dlg_cancel);
    	dialog = DialogManager.getInstance();
    	dialog.showTwoButtonMessageDialog(activity, msg , title, okLabel, cancelLabel, new HomeDialogListener(resultCode));
    }
    
    /**Listener for Yes or No buttons*/
    class HomeDialogListener implements OnIndexChangedListener {

        private Operation response;
        private int dialogType;

        public HomeDialogListener(int responseCode) {
        	dialogType = responseCode;
        }
        
		/**
		 * Code 1000 closes the screen, stops services and posts event 42 on chain 8, which this
		 * controller's handle receives and answers with closeScreen. Code 1001 acts only on
		 * tablets.
		 */
		private void handleDialogAction(Operation response) {
        		switch (dialogType) {
        		case 1000:
        			activity.closeScreen();
        			Main.shutdownServices(activity);
        			Main.postToChain(42, null, 8);
        			break;
        		case 1001:
        			if(Main.isTablet){
        				ChangePasswordDialogFragment dialog = ChangePasswordDialogFragment.newInstance(true);
        				dialog.show(activity.getFragmentManager(), "show_as_dialog");
        				dialog.setCancelable(false);
        			} else if (response != null && response.getProgress() != 1) {
        			}
        				break;        			
        		}
		}

      
        private void showResponseError(Operation response) {
        	UiUtils.startOperation(response);
        }

		/**
		 * Index -2 is the negative button and -1 the positive or single one. Any other index skips
		 * the switch but still reaches the two-pane reselect.
		 */
		@Override
		public void onIndexChanged(int newIndex) {
			AppLogger.logInfo("Dialog","dialog on click listener controller with " + newIndex + " action " + dialogType);
			switch( newIndex){
			// negative button
			case -2 :
			{
				// On a tablet, cancelling any non-exit dialog is turned into the exit action by
				// switching dialogType to 1000.
				if (Main.isTablet && dialogType != 1000) {
					dialogType = 1000;
					handleDialogAction(response);
					break;
				}
				// Cancelling the exit dialog returns before the two-pane selection is reset.
				if(dialogType==1000) {
					return;
				}
				if (mdmState == 10 ) {
					break;
				}
				// The root warning is shown (5) and no MDM action has been taken yet (-1). Cancel
				// stops here if MDM is enabled or the login action is Allow. Otherwise
				// onBrowserClick runs and the error path below follows. Any other state with
				// browserState set, such as 7 after the MDM WARN dialog, just stops.
				if ((rootState == 5) && (browserState == -1)) {
					if (PolicyStore.isMdmEnabled() || policy.getMdmEnrollmentLoginAction().equalsIgnoreCase(
							"Allow")) {
						break;
					}
					onBrowserClick();
				}
				else if (browserState != -1)
					break;

				showResponseError(response);
		           
				break;
			}
			// positive or single button
			case -1:
				handleDialogAction( response);
				break;
			}
			// In the two-pane layout the first row is reselected after each press.
			if(SecurityListActivity.isTwoPane)
				activity.refreshListSelection(0);
		}
		
    }
    /**
     * show exit dialog
     */
    public void showExitDialog() {
    	if(exiting){
    		AppLogger.logInfo("exitapp", "exitapp:::  "+exiting);
    	}else{
    	int resultCode = 1000;
    	dialogType = resultCode;
    	String title = activity.getString(R.string.dlg_exit_title);
    	String msg = activity.getString(R.string.dlg_autolock_exit_msg);
    	String okLabel = activity.getString(R.string.dlg_exit_btn);
    	String cancelLabel = activity.getString(R.string.dlg_cancel);
    	DialogManager.getInstance().showTwoButtonMessageDialog(activity, msg, title, okLabel, cancelLabel, new HomeDialogListener(resultCode));
    	}
    }    
    /**
     * Opens the browser directly when MDM is disabled or the check was skipped. Otherwise the
     * enrollment login action, compared ignoring case, selects ALLOW (open), WARN (three-button
     * dialog) or DENY (report plus dialog). Any other value does nothing.
     */
    public void onBrowserClick(){
		int resultCode = 1001;
		if(!PolicyStore.isMdmEnabled()||Main.mdmCheckSkipped){
			activity.openBrowser();
		} else {
			String action = policy.getMdmEnrollmentLoginAction();
			AppLogger.logInfo("mdm", "on browser click" + action);
			if (action.equalsIgnoreCase("ALLOW")) {
				browserState = 6;
				activity.openBrowser();
			} else if (action.equalsIgnoreCase("WARN")) {
				browserState = 7;
				dialogType = resultCode;
				String title = activity.getString(R.string.dlg_mdm_warn_title);
				String msg = activity.getString(R.string.dlg_mdm_warn_msg);
				String okLabel = activity.getString(R.string.dlg_mdm_enroll);
				String cancelLabel = activity.getString(R.string.dlg_cancel);
				String midLabel = activity.getString(R.string.dlg_btn_continue);
				dialog = DialogManager.getInstance();
				dialog.showThreeButtonMessageDialog(activity, msg, title,
						okLabel, cancelLabel,midLabel, new HomeDialogListener(resultCode));
			} else if (action.equalsIgnoreCase("DENY")) {
				// The denied access level is reported from an AsyncTask, so the report runs off
				// the UI thread while the dialog is shown.
				new MdmLoginTask().execute();
				browserState = 8;
				dialogType = resultCode;
				String title = activity.getString(R.string.dlg_mdm_deny_title);
				String msg = activity.getString(R.string.dlg_mdm_deny_msg);
				String okLabel = activity.getString(R.string.dlg_mdm_enroll);
				String cancelLabel = activity.getString(R.string.dlg_cancel);
				dialog = DialogManager.getInstance();
				dialog.showTwoButtonMessageDialog(activity, msg, title,
						okLabel, cancelLabel, new HomeDialogListener(
								resultCode));
			}
		}
    }    
    
	 public void sendMdmAccessLevel(){

			String params[] ={"mdm_login_level_access","denied"};
			DeviceReporter.getInstance().sendReport(6, params);	
		}
    
    class MdmLoginTask extends AsyncTask<Void , Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			sendMdmAccessLevel();
			return null;
		}
    	
    }
    
    /**
     * Resets browserState, then applies the rooted-device policy only when RootDetector reports a
     * compromised device. Otherwise it goes straight to the MDM check.
     */
    public void handleRootCheck() {
    	String action;
		int resultCode = 1001;
    	AppLogger.logInfo("root", " home controller getJailBrokeDeviceAction");
    	browserState = -1;
    	if(!RootDetector.isSecurityCompromised()){
    		onBrowserClick();
    	} else {
    		action = policy.getJailBrokeDeviceLoginAction();
    		AppLogger.logInfo("root", " home controller action: "+ action);
    		if(action.equalsIgnoreCase("ALLOW")) {
    			rootState= 1;
    			onBrowserClick();
    		} else if(action.equalsIgnoreCase("WARN")){
    			// The warning is skipped once it has been shown, unless forceRootWarning asks for
    			// it again. The force flag is cleared either way.
    			if(Main.rootWarningShown && !Main.forceRootWarning)
    				onBrowserClick();
    			else {
	    			rootState = 5;
	    			dialogType = resultCode;
	    			String msg = activity.getString(R.string.msg_phone_rooted_warning);
	    			String title = activity.getString(R.string.rootedPhoneWarningTitle);
	    			String okLabel = activity.getString(R.string.ok);
	    			String midLabel = activity.getString(R.string.dlg_cancel);
	    			dialog = DialogManager.getInstance();
	    			dialog.showTwoButtonMessageDialog(activity, msg, title, okLabel, midLabel, new HomeDialogListener(resultCode));
    			}
    			Main.forceRootWarning = false;
    		} else if(action.equalsIgnoreCase("DENY")){
    			rootState= 2;
    			dialogType = resultCode;
    			String msg = activity.getString(R.string.msg_phone_rooted_info);
    			String title = activity.getString(R.string.titleDeny);
    			String okLabel = activity.getString(R.string.ok);
    			dialog = DialogManager.getInstance();
    			dialog.showTitledMessageDialog(activity, msg, title, okLabel, new HomeDialogListener(resultCode));
    			Main.forceRootWarning = false;
    		} else {
    			// Any action other than ALLOW, WARN or DENY shows an internal error with code
    			// 1000, so OK closes the screen and stops services.
    			int errResultCode = 1000;
    			dialogType = errResultCode;
    			String title = activity.getString(R.string.dlg_internal_error_title);
    			String msg = activity.getString(R.string.dlg_noTags_received);
    			String okLabel = activity.getString(R.string.ok);
    			DialogManager.getInstance().showTitledMessageDialog(activity, msg, title, okLabel, new HomeDialogListener(errResultCode));
    		}
    	}
    }
    
	/**
     * Switch to Change Password Screen
     */
    public void openChangePassword(){
    	Intent changepwd = new Intent( activity, ScrChangePassword.class );
    	activity.startActivityForResult( changepwd ,1);
    }
    
    /**
     * notifier is reused for each chain and ends up holding chain 14; unregisterListeners treats a
     * non-null notifier as proof that registration ran.
     */
    public void registerListeners() {
    	notifier = ChainRegistry.getChain(3);
        notifier.addHandler(this, 1000);

        notifier = ChainRegistry.getChain(9);
        notifier.addHandler(this, 1000);

        notifier = ChainRegistry.getChain(10);
        notifier.addHandler(this, 1000);
        
        notifier = ChainRegistry.getChain(8);
        notifier.addHandler(this, 1000);
        
    	notifier = ChainRegistry.getChain(14);
        notifier.addHandler(this, 1000);
    }
    
    /**
     * Removes this handler from all six chains, including chain 7, which is joined only when the
     * scan was unfinished.
     */
    public void unregisterListeners(){
 		/*unregister event Handlers*/
    	if(notifier!=null){
        ChainRegistry.getChain(8).removeHandler(this);
        ChainRegistry.getChain(3).removeHandler(this);
        ChainRegistry.getChain(9).removeHandler(this);
        ChainRegistry.getChain(10).removeHandler(this);
        ChainRegistry.getChain(7).removeHandler(this);
    	ChainRegistry.getChain(14).removeHandler(this);
    	}
    }
 }
