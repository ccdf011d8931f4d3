package com.melbetia.access.android.controller;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.VPNDetailFragment;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * This class handles the user interaction of the VPN detail view.
 *
 */
public class VpnDetailController implements View.OnClickListener, EventHandler,
		OnIndexChangedListener {

	static int counter = 0;

	private int pendingAction;

	/*
	 * Interface to components
	 */
	VPNDetailFragment fragment = null;

	/*
	 * Notification chains
	 */
	private HandlerChain notifier;

	/*
	 * Internal Class properties
	 */
	Handler handler = new VpnDetailHandler(this);

	boolean downloading;

	private boolean updateAvailable;

	/*
	 * Properties for UI
	 */
	public VpnConfig appPreferences;

	/**
	 * CONSTRUCTOR
	 */
	public VpnDetailController(VPNDetailFragment vpnDetailView) {
		// Set the fragment we're controlling
		fragment = vpnDetailView;

		// Register for context wide events.
		registerListeners();

		// Get the VpnConfig singleton
		appPreferences = VpnConfig.getInstance();
	}

	/**
	 * Dispatches the state of the VPN to the view
	 * 
	 * @param state
	 */
	private void dispatchState(String state) {
		if (state != null) {
			if (state.equalsIgnoreCase("CONNECTED")) {
				fragment.showConnectedStatus();
			} else if (state.equalsIgnoreCase("DISCONNECTED")) {
				fragment.showDisconnectedStatus();
			} else if (state.equalsIgnoreCase("CONNECTING")) {
				fragment.showConnectingStatus();
			} else if (state.equalsIgnoreCase("DISCONNECTING")) {
				fragment.showDisconnectingStatus();
			} else if (state.equalsIgnoreCase("UNINSTALLED")) {
				fragment.showUninstalledStatus();
			}
		}
	}

	/**
	 * Performs the action confirmed in the dialog.
	 */
	private void confirmPendingAction() {
		switch (pendingAction) {
		case 1000:
			fragment.exitActivity();
			Main.shutdownServices(fragment.getActivity());
			Main.postToChain(42, null, 8);
			break;
		}
	}

	/**
	 * Toggles the state of the vpn between connected and disconnected but only
	 * if it's in one of those states.
	 */
	private void toggleVpn() {
		if (VpnHelper.getVpnState(fragment.getActivity()) != VpnHelper.stateAvailable) {
			fragment.showNoVpnDialog();
			fragment.refreshView();
			return;
		} else {

			if (!Main.vpnConnected) {

				String userName = PolicyStore.getVpnUserName();
				if (userName != null && userName.length() > 0) {

					String[] IpsArray = appPreferences.getIpAddresses();
					VpnHelper.connect(fragment.getActivity(), IpsArray[0]);
					fragment.refreshView();

				} else {
					showUsernameDialog();
					fragment.refreshView();
				}
			} else {
				VpnHelper.disconnect(fragment.getActivity());
				fragment.refreshView();
			}

		}
	}

	private void showUsernameDialog() {
		pendingAction = 1001;
		// if no username
		final String dialogMessage = fragment.getActivity().getString(
				R.string.dlg_set_username_msg);

		final String title = fragment.getActivity().getString(
				R.string.dlg_set_username_title);

		final String okLabel = fragment.getActivity().getString(
				R.string.ok);

		DialogManager.getInstance().showTitledMessageDialog(
				fragment.getActivity(), dialogMessage, title, okLabel, this);
	}

	private void handleConfigureClick() {
		// Install the apk if it is up to date, otherwise check if a download
		// is in progress or an upgrade is needed.
		if (isUpToDate() && isAppInForeground()) {
			openApkInstaller();
		} else {
			if (Main.downloadInProgress) {
				String message = fragment.getString(
						R.string.download_already_in_progress);
				Toast.makeText(Main.context, message, Toast.LENGTH_LONG)
						.show();
			}
		
			else if (updateAvailable) {
				// the local apk is outdated, request the upgrade download
				Main.postToChain(53, Integer.valueOf(6), 11);
			} 
			else {
				// check if the download failed. If it did, the apk won't be
				// there
				if (!FileUtils.fileExists(VpnHelper.getApkPath())) {
					downloading = false;
				}

				// if we are not downloading, this means that the apk
				// is not there or
				// is not up to date.
				if (!downloading) {
					fragment.showNoVpnDialog();
				} else { // If we are already trying to download it
					String message = fragment.getString(
							R.string.download_already_in_progress);
					Toast.makeText(Main.context, message,
							Toast.LENGTH_LONG).show();
				}
			}
			
			
		}

	}

	/**
	 * opens the VPN client apk installer prompt.
	 */
	final void openApkInstaller() {
		try {
			
			Intent intent = new Intent(Intent.ACTION_VIEW);

			String installPath = VpnHelper.getApkPath();
			Uri uriPath = Uri.fromFile(new File(installPath));

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uriPath,
					"application/vnd.android.package-archive");
			Main.context.startActivity(intent);

		} catch (ParseException exception) {
			exception.printStackTrace();

		}
	}

	/**
	 * Check if this app is in foreground.
	 * 
	 * @return true if the app is running in the foreground.
	 */
	final boolean isAppInForeground() {
		ActivityManager am = (ActivityManager) Main.context
				.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (!taskInfo.isEmpty()) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			return topActivity.getPackageName().equals(
					Main.context.getPackageName());
		}

		return false;
	}

	/**
	 * Handle VPN and download events
	 * 
	 * @param event
	 *            the event
	 * @param data
	 *            the data associated with the event
	 * @return the result code for the notification chain
	 */
	@Override
	public int handle(int event, Object data) {
		int retCode = 2;

		switch (event) {
		case 53:
			// forward the download state to the UI handler
			int receiverCode = Integer.parseInt(data.toString());
			handler.sendEmptyMessage(receiverCode);
			retCode = -1;
			break;
			
		case 49:
			refreshState();
			break;

		case 50:
			Integer.parseInt(data.toString());
			refreshState();
			break;
			
		case 42:
			fragment.exitActivity();
			break;

		case 78:
			if (PolicyStore.isVpnAccess()) {
				if (fragment.isAdded())
					fragment.showRevokedDialog();
			}
			break;

		default:
			retCode = 3;
		}
		return retCode;
	}

	/**
	 * Reloads the view and dispatches the current VPN status.
	 */
	public void refreshState() {
		fragment.reload();
		// dispatch state to controller
		dispatchState(PolicyStore.getVpnStatus());
	}

	/**
	 * This method handles the dialog events that this controller is responsible
	 * for.
	 */
	@Override
	public void onIndexChanged(int which) {

		AppLogger.logInfo("Dialog", "dialog on click listneer controller with "
				+ which + " action " + pendingAction);

		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			confirmPendingAction();
			break;
		}
	}

	public void unregisterListeners() {
		if (notifier != null) {
			// remove itself from the handlers
			ChainRegistry.getChain(8)
					.removeHandler(this);

			ChainRegistry
					.getChain(9)
					.removeHandler(this);

			ChainRegistry.getChain(11)
					.removeHandler(this);

			ChainRegistry.getChain(10)
					.removeHandler(this);

			ChainRegistry.getChain(19)
					.removeHandler(this);

		}
	}

	public void openMarketPage() {
		// Opens the market page of the VPN client app
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.melbetia.openvpn.android"));
		fragment.getActivity().startActivity(marketIntent);
	}

	public void cancelDownload() {
		// Permanently remove apk file
		VpnHelper.deleteApk();
		updateAvailable = false;
	}

	public boolean isUpToDate() {
		boolean upToDate = false;
		updateAvailable = false;

		if (FileUtils.fileExists(VpnHelper.getApkPath())) {
			// its here but is it up to date?
			int policyBuild = PolicyStore.getMarbleVpnApkSize();
			int localeBuild = (int) FileUtils.getFileLength(VpnHelper
					.getApkPath());
			if (policyBuild != localeBuild) {
				updateAvailable = true;
			} else {
				upToDate = true;
			}
		}

		return upToDate;

	}

	/**
	 * Register view environment event listeners
	 **/
	public void registerListeners() {
		notifier = ChainRegistry
				.getChain(8);
		notifier.addHandler(this,
				1000);

		notifier = ChainRegistry
				.getChain(9);
		notifier.addHandler(this,
				1000);

		notifier = ChainRegistry
				.getChain(10);
		notifier.addHandler(this,
				1000);

		notifier = ChainRegistry
				.getChain(11);
		notifier.addHandler(this,
				1000);
		
		notifier = ChainRegistry
				.getChain(19);
		notifier.addHandler(this,
				1000);

		
	}

	/**
	 * Handles UI Selections
	 * 
	 * @param v
	 *            the view where the event was generated
	 */
	@Override
	public void onClick(View v) {
		boolean isForcedRemoval = PolicyStore.isVpnAccess();

		switch (v.getId()) {

		case R.id.vpn_check:
			toggleVpn();
			((CheckBox) v).setChecked(Main.vpnConnected);
			break;

		// Not checked Install Button
		case R.id.VPNButton:
			fragment.openSetupVpn();
			break;

		// The user clicked configure with the app installed or with an
		// outdated version
		case R.id.Configure:

			if (isForcedRemoval) {
				fragment.showRevokedDialog();
			} else {
				if (Main.isNetworkAvailable()) {
					handleConfigureClick();
				} else {
					fragment.showNetworkErrorDialog();
				}
			}
			break;

		// if its checked with the correct vpn app installed
		case R.id.Start:
			if (isForcedRemoval) {
				fragment.showRevokedDialog();
			} else {
				if (Main.vpnConnected) { // is running?
					dispatchState("DISCONNECTING");
					VpnHelper.disconnect(fragment.getActivity());
				}

				else {
					// check for network status before connecting
					if (Main.isNetworkAvailable())
						VpnHelper.connect(fragment.getActivity(),
								appPreferences.getIpAddresses()[0]);
					else
						fragment.showNetworkErrorDialog();
				}
			}
			break;

		default:
			// Do nothing for unknown controls
		}
	}
}
