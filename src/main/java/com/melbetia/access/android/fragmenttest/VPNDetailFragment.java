/*
 * Shows the VPN status screen and its dialogs, handing user actions to a VpnDetailController.
 * onCreate reads the list item and the twoPane flag from the arguments and builds the controller;
 * onCreateView inflates the layout, caches its widgets and makes the controller their click
 * listener. onResume either asks the controller to refresh the ironkey state or calls reload,
 * which runs updateStatus; that picks the icon and subheading and, when details are shown, fills
 * them and lets updateButtons choose widgets by VPN type. View fields hold values only between
 * onCreateView and onDestroyView, and onDestroy unregisters and drops the controller.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.VpnDetailController;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.items.ItemCatalog;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.ui.ArialButton;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.NoOpClickListener;
import com.melbetia.access.android.ui.PlayStoreOpenListener;
import com.melbetia.access.android.ui.ScrVPNHelpWebView;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;

public class VPNDetailFragment extends Fragment {
	/**
	 * Read from the "twoPane" argument in onCreate and forwarded to SetupVpnFragment by
	 * openSetupVpn.
	 */
	private boolean twoPane = false;

	/**
	 * Set by showDownloadProgress, with each call replacing the previous reference;
	 * dismissProgress closes whichever one is current.
	 */
	ProgressDialog progressDialog;
	ItemCatalog.Item item;
	/**
	 * Package-visible because the dialog listeners call it directly; for example,
	 * DownloadCancelListener cancels the download through it. Null after onDestroy.
	 */
	VpnDetailController controller = null;
	/**
	 * Looked up in onCreateView and may be null; refreshView checks it before hiding the keyboard.
	 */
	private SecurityListFragment securityListFragment;

	private CheckBox vpnCheckBox = null;
	private Button vpnButton = null;
	private ImageView statusIcon = null;
	private TextView subheadingText = null;
	private TextView nameText = null;
	private TextView serverNameText = null;
	private TextView userNameText = null;
	private RelativeLayout userNameLayout = null;
	private RelativeLayout separatorLayout = null;
	private ArialButton configureButton = null;
	private ArialButton startButton = null;
	private ImageView helpIcon = null;
	private TextView statusText = null;
	private ProgressBar progressBar = null;
	private Message pendingMessage = null;

	private View rootView;

	/**
	 * Last state read from VpnHelper in onResume, and only for the ironkey type.
	 */
	private int vpnStatus;

	private void checkView() {
		if(rootView == null ) return;
	}

	/**
	 * Checks, in order, the trusted-access config, VPN support, the configured addresses and the
	 * connection. For example, with a config present, VPN supported, a non-empty first address, no
	 * connection and the state equal to stateAvailable, the result is the cross icon, the
	 * not-connected text and the details shown. An address array that is null, empty or starts
	 * with an empty string counts as no VPN configuration.
	 */
	private void updateStatus() {
		String[] address = VpnConfig.getInstance().getIpAddresses();
		if (PolicyStore.getTrustedAccessConf().equals("")) {
			statusIcon.setImageResource(R.drawable.cross);
			subheadingText.setText(R.string.vpnDisabledDialogMessage);
			hideVpnDetails();
		} else {
			if (!VpnHelper.isSupported()) {
				statusIcon.setImageResource(R.drawable.cross);
				subheadingText.setText(R.string.VPNNotSupportedDialogMessage);
				hideVpnDetails();
			} else {
				if (address != null && address.length > 0 && !address[0].equals("")) {
					if (Main.vpnConnected) {
						statusIcon.setImageResource(R.drawable.correct);
						subheadingText.setText(R.string.vpn_secure_connected_text);
						showVpnDetails();
					} 
					else {
						if (VpnHelper.getVpnState(getActivity()) != VpnHelper.stateAvailable) {					
							setProgressVisibility(View.GONE);
							statusIcon.setImageResource(R.drawable.cross);
							subheadingText.setText(R.string.vpn_secure_not_configured_text);
							showVpnDetails();
						} 
						else {
							statusIcon.setImageResource(R.drawable.cross);
							subheadingText.setText(R.string.vpn_secure_not_connected_text);
							showVpnDetails();
						}
					}
				} 
				else {
					statusIcon.setImageResource(R.drawable.cross);
					subheadingText.setText(R.string.noVPNConfDialogMessage);
					hideVpnDetails();
				}
			}
		}
	}

	/**
	 * Hides the three separators, the name, server and user rows, and the VPN button; it reads
	 * from rootView, so the view must exist.
	 */
	private void hideVpnDetails() {
		rootView.findViewById(R.id.separator2).setVisibility(View.GONE);
		rootView.findViewById(R.id.separator3).setVisibility(View.GONE);
		rootView.findViewById(R.id.separator4).setVisibility(View.GONE);
		rootView.findViewById(R.id.vpn_name).setVisibility(View.GONE);
		rootView.findViewById(R.id.server_name).setVisibility(View.GONE);
		rootView.findViewById(R.id.user_name).setVisibility(View.GONE);

		vpnButton.setVisibility(View.GONE);
	}

	/**
	 * Reverses hideVpnDetails, fills the rows, then lets updateButtons adjust the widgets for the
	 * VPN type, which can hide vpnButton again. The server name comes from
	 * controller.appPreferences rather than the VpnConfig addresses checked in updateStatus, and
	 * index 0 is read with no length check, so that list must hold at least one address.
	 */
	private void showVpnDetails() {
		rootView.findViewById(R.id.separator2).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.separator3).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.separator4).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.vpn_name).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.server_name).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.user_name).setVisibility(View.VISIBLE);

		vpnButton.setVisibility(View.VISIBLE);

		nameText.setText("Marble VPN");
		serverNameText.setText(controller.appPreferences.getIpAddresses()[0]);
		//Enabling marquee option
		serverNameText.setSelected(true);
		userNameText.setText(PolicyStore.getVpnUserName());
		//Enabling marquee option
		userNameText.setSelected(true);
		updateButtons();
	}

	/**
	 * Compares the VPN type without regard to case: "cisco" and "cisco_ssl" use the checkbox, the
	 * VPN button and the user name row; "ironkey" uses the help icon, the status line and a
	 * Configure or Start button. Any other type changes nothing, so widgets keep their earlier
	 * visibility. getVpnType must not return null, since equalsIgnoreCase is called on its result.
	 */
	private void updateButtons() {
		if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco")
				|| VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {
			vpnCheckBox.setVisibility(View.VISIBLE);
			vpnButton.setVisibility(View.VISIBLE);
			separatorLayout.setVisibility(View.VISIBLE);
			userNameLayout.setVisibility(View.VISIBLE);
			configureButton.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			helpIcon.setVisibility(View.GONE);
			rootView.findViewById(R.id.openVPNHelpWord).setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
		} else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
			vpnCheckBox.setVisibility(View.GONE);
			vpnButton.setVisibility(View.GONE);
			separatorLayout.setVisibility(View.GONE);
			userNameLayout.setVisibility(View.GONE);
			helpIcon.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.openVPNHelpWord).setVisibility(View.VISIBLE);

			// Each call attaches a new listener, replacing the previous one.
			helpIcon.setOnClickListener(new VpnDetailClickListener(this));

			// Until the VPN app is available, only Configure shows with a blank status; after that
			// Start shows, labelled Disconnect while Main.vpnConnected is true and Connect
			// otherwise, with the matching status text.
			if (VpnHelper.getVpnState(getActivity()) != VpnHelper.stateAvailable) {
				showEmptyStatus();
				configureButton.setVisibility(View.VISIBLE);
				startButton.setVisibility(View.GONE);
			} else {
				startButton.setVisibility(View.VISIBLE);
				configureButton.setVisibility(View.GONE);
				if (Main.vpnConnected) {
					showConnectedStatus();
					startButton.setText(getString(R.string.disconnect)); 
				} else {
					showDisconnectedStatus();
					String title = getActivity().getString(R.string.connect);
					startButton.setText(title);

				}
			}
		}
	}

	/**
	 * Does nothing if showDownloadProgress has never run.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public boolean isTwoPane() {
		return twoPane;
	}

	/**
	 * Re-runs the status checks and syncs the checkbox with Main.vpnConnected; both steps touch
	 * cached widgets, so the view must exist.
	 */
	public void refreshView() {
		updateStatus();			

		vpnCheckBox.setChecked(Main.vpnConnected);
		if(securityListFragment != null) 
			securityListFragment.hideKeyboard();

	}

	/**
	 * Does nothing when the fragment is detached; otherwise it unregisters the controller's
	 * listeners before finishing the hosting activity.
	 */
	public void exitActivity() {
		if (getActivity() != null) {
			controller.unregisterListeners();
			getActivity().finish();
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses a help screen already in the task and clears the activities
	 * above it, instead of stacking another copy.
	 */
	protected void openHelp() 
	{		
		Intent intent = new Intent(getActivity(), ScrVPNHelpWebView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(intent);	
	}

	/**
	 * Same as refreshView; onResume calls it for every VPN type except ironkey.
	 */
	public void reload() {

		refreshView();
	}

	/**
	 * The message depends on the VPN type, and any type other than the cisco and ironkey ones gets
	 * an empty message. OK goes to PlayStoreOpenListener and Cancel to NoOpClickListener; neither
	 * Back nor an outside tap closes the dialog.
	 */
	public void showNoVpnDialog() {
		// Returns early when the activity is finishing, as the other dialog methods here also do.
		if ( ( getActivity() != null) && (getActivity().isFinishing())) {
			return;
		}

		AlertDialog.Builder vpnBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		String message = "";
		if ( VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco") || VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {
			message = getActivity().getString(R.string.no_anyconnect_text);
		} 
		else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
			message = getActivity().getString(R.string.no_openVpnForAndroid_text);
		}

		vpnBuilder.setMessage(message);

		vpnBuilder.setPositiveButton(android.R.string.ok, new PlayStoreOpenListener(DialogManager.getInstance(), getActivity())).setCancelable(false);
		vpnBuilder.setNegativeButton(android.R.string.cancel, new NoOpClickListener(DialogManager.getInstance())).setCancelable(false);


		AlertDialog noOpenVpnDialog = vpnBuilder.create();
		noOpenVpnDialog.setCanceledOnTouchOutside(false);
		noOpenVpnDialog.show();
	}

	/**
	 * Builds the message by replacing every "$" in the format string with VpnHelper.getApkPath(),
	 * so a format with two "$" shows the path twice. OK retries through DownloadRetryListener, and
	 * Cancel stops the download through DownloadCancelListener.
	 */
	public void showDownloadFailedDialog()
	{

		if ( ( getActivity() != null) && (getActivity().isFinishing())) {
			return;
		}

		AlertDialog.Builder vpnBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		vpnBuilder.setCancelable(true);
		vpnBuilder.setTitle( getActivity().getString(R.string.download_failed_dialog_title) );
		String marketUrl = VpnHelper.getApkPath();
		String downloadErrMsgFmt = getActivity().getString(R.string.msg_marbleopenvpn_download_failed);
		String message = downloadErrMsgFmt.replace("$", marketUrl);

		vpnBuilder.setMessage(message);
		// This later setCancelable(false) overrides the true set above, so Back does not close the
		// dialog.
		vpnBuilder.setCancelable(false);
		vpnBuilder.setInverseBackgroundForced(true);		
		vpnBuilder.setPositiveButton(android.R.string.ok, new DownloadRetryListener(this));
		vpnBuilder.setNegativeButton(android.R.string.cancel, new DownloadCancelListener(this));

		AlertDialog downloadFailedDialog = vpnBuilder.create();
		downloadFailedDialog.setCanceledOnTouchOutside(false);
		downloadFailedDialog.show();
	}

	/**
	 * Shown by DownloadRetryListener when no network is available; its OK button only closes it.
	 */
	public void showNetworkErrorDialog()
	{
		if ( ( getActivity() != null) && (getActivity().isFinishing())) {
			return;
		}

		AlertDialog.Builder vpnBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		String networkErrorMsg = getActivity().getString(R.string.msg_network_unavailable);
		vpnBuilder.setTitle(getActivity().getString(R.string.networkErrorTitle));
		vpnBuilder.setMessage(networkErrorMsg);
		vpnBuilder.setPositiveButton(android.R.string.ok, new NetworkErrorOkListener(this)).setCancelable(false);
		AlertDialog networErrorDialog = vpnBuilder.create();
		networErrorDialog.setCanceledOnTouchOutside(false);
		networErrorDialog.show();
	}

	/**
	 * Replaces the detail pane with SetupVpnFragment, passing twoPane and twoPaneClicked=true; the
	 * "VPN" back stack entry lets Back return to this screen.
	 */
	public void openSetupVpn() {
		SetupVpnFragment fragment = new SetupVpnFragment();
		Bundle args = new Bundle();
		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		args.putBoolean("twoPane", isTwoPane());
		args.putBoolean("twoPaneClicked" , true);
		fragment.setArguments(args);
		transaction.replace(R.id.fragment_detail, fragment);
		transaction.addToBackStack("VPN");
		transaction.commit();
	}
	/**
	 * Connected and disconnected both hide the spinner and enable Start; they differ only in the
	 * colour and text of the status line.
	 */
	public void showConnectedStatus()
	{

		setProgressVisibility(View.GONE);
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.green_status_text_color));
		statusText.setText(getString(R.string.tvVPNStatusConnected));
		setConnectEnabled(true);

	}

	public void showDisconnectedStatus()
	{
		setProgressVisibility(View.GONE);
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor( getResources().getColor( R.color.red_status_text_color));
		statusText.setText(getString(R.string.tvVPNStatusDisconnected));
		setConnectEnabled(true);
	}


	/**
	 * Connecting and disconnecting show the spinner and disable Start until a later status call
	 * enables it again.
	 */
	public void showConnectingStatus()
	{
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor( getResources().getColor( R.color.red_status_text_color));
		statusText.setText(getString( R.string.tvVPNStatusConnecting));
		setProgressVisibility(View.VISIBLE);
		setConnectEnabled(false);
	}

	public void showDisconnectingStatus() {
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor( getResources().getColor( R.color.red_status_text_color));
		statusText.setText(getString( R.string.tvVPNStatusDisconnecting));
		setProgressVisibility(View.VISIBLE);
		setConnectEnabled(false);
	}

	/**
	 * The VPN app was removed: no spinner, a blank status, and Configure in place of Start.
	 */
	public void showUninstalledStatus()
	{
		setProgressVisibility(View.GONE);
		showEmptyStatus();
		startButton.setVisibility(View.GONE);
		configureButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps the status line visible but blank, in red; it goes through getActivity(), so the
	 * fragment must be attached.
	 */
	public void showEmptyStatus()
	{
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor( getActivity().getResources().getColor( R.color.red_status_text_color));
		statusText.setText("");
	}

	/**
	 * Revocation notice; its OK listener only dismisses it.
	 */
	public void showRevokedDialog()
	{		
		if ((getActivity() != null) && (getActivity().isFinishing())) {
			return;
		}
		AlertDialog.Builder vpnBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		String message= "";
		message = getActivity().getString(R.string.marble_vpn_revocation_dialog_message);
		vpnBuilder.setTitle(getActivity().getString( R.string.noVPNConfDialogTitle));
		vpnBuilder.setMessage(message);
		vpnBuilder.setPositiveButton(android.R.string.ok, new RevocationOkListener(this)).setCancelable(false);
		AlertDialog noOpenVpnDialog = vpnBuilder.create();
		noOpenVpnDialog.setCanceledOnTouchOutside(false);
		noOpenVpnDialog.show();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		AppLogger.logInfo("Lifecycle", "onCreateView");

		// Reuses the controller built in onCreate and creates one only if none exists.
		if( controller == null ) {
			controller = new VpnDetailController(this);
			AppLogger.logInfo("Lifecycle", "onCreateView new Controller()");

		}


		rootView = inflater.inflate(R.layout.vpn, container, false);

		UiUtils.setTextResourceOnView(rootView, R.string.short_network_data_vpn_text, R.id.tv_right_pane_title);

		// May be null when no fragment with that id is present.
		securityListFragment = (SecurityListFragment)
				getFragmentManager().findFragmentById(R.id.security_list);

		vpnButton = (Button) rootView.findViewById(R.id.VPNButton);
		// The controller handles clicks for the VPN button, the checkbox, Configure and Start.
		vpnButton.setOnClickListener(controller);

		vpnCheckBox = (CheckBox) rootView.findViewById(R.id.vpn_check);
		vpnCheckBox.setOnClickListener(controller);

		statusIcon = (ImageView) rootView.findViewById(R.id.status_icon);
		subheadingText = (TextView)rootView.findViewById(R.id.tvSubheading);
		nameText = (TextView) rootView.findViewById(R.id.tvName);
		serverNameText = (TextView) rootView.findViewById(R.id.tvServerName);
		userNameText = (TextView) rootView.findViewById(R.id.tvUserName);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

		userNameLayout = (RelativeLayout) rootView.findViewById(R.id.user_name);
		separatorLayout = (RelativeLayout) rootView.findViewById(R.id.separator4);

		configureButton = (ArialButton) rootView.findViewById(R.id.Configure);
		configureButton.setOnClickListener(controller);

		startButton = (ArialButton)rootView.findViewById(R.id.Start);
		startButton.setOnClickListener(controller);

		statusText = (TextView) rootView.findViewById(R.id.tvVPNStatus);
		// The status line and help icon start hidden; updateButtons shows them for the ironkey
		// type.
		statusText.setVisibility(View.GONE);

		helpIcon = (ImageView)rootView.findViewById(R.id.openVPNHelp);
		helpIcon.setVisibility(View.GONE);

		return rootView;
	}


	/**
	 * Creates a new spinner dialog on each call and keeps it in progressDialog for
	 * dismissProgress. Back closes it but an outside tap does not, and the Hide button goes to
	 * VpnDetailDismissListener.
	 */
	public void showDownloadProgress() {		
		if ( ( getActivity() != null) && (getActivity().isFinishing())) {
			return;
		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.downloading_progress));
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Hide", new VpnDetailDismissListener(this) );
		progressDialog.show();
	}




	@Override
	public void onAttach(Activity activity)
	{
		AppLogger.logInfo("Lifecycle", "onAttach");
		super.onAttach(activity);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLogger.logInfo("Lifecycle", "onCreate controller = new VPNDetailController");		

		super.onCreate(savedInstanceState);

		// getArguments() must be non-null here. The item id is resolved through
		// ItemCatalog.itemsById, and twoPane stays false when the argument is absent.
		if (getArguments().containsKey("item_id")) {
			item = (ItemCatalog.Item) ItemCatalog.itemsById.get(
					getArguments().getString(
							"item_id"));

		}
		if(getArguments().containsKey("twoPane")) {
			twoPane = getArguments().getBoolean("twoPane");
		}
		controller = new VpnDetailController(this);
	}


	/**
	 * Thin setters for the Start button and the spinner, used by the status methods above.
	 */
	public void setConnectEnabled(boolean enabled) {
		startButton.setEnabled(enabled);
	}

	public void setProgressVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	/**
	 * Drops every cached view and the item, so methods that touch views throw until onCreateView
	 * runs again; the controller survives until onDestroy.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AppLogger.logInfo("Lifecycle", "onDestroyView");
		item = null;
		vpnCheckBox = null;
		vpnButton = null;
		statusIcon = null;
		subheadingText = null;
		nameText = null;
		serverNameText = null;
		userNameText = null;
		userNameLayout = null;
		separatorLayout = null;
		configureButton = null;
		startButton = null;
		helpIcon = null;
		statusText = null;
		progressBar = null;
		pendingMessage = null;
		securityListFragment = null;
		rootView = null;
	}


	@Override
	public void onResume() 
	{
		super.onResume();

		AppLogger.logInfo("resume","VPN DETAIL FRAGMENT onresume called......");
		if ( controller == null) {

			controller = new VpnDetailController(this);
		}


		checkView();

		// For ironkey, a toast reports an out-of-date or invalid package before the controller
		// refreshes the state; other types only redraw the screen.
		if ( VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
			vpnStatus = VpnHelper.getVpnState(getActivity());

			if (vpnStatus == VpnHelper.stateNotConfigured) {
				Toast.makeText(getActivity(), R.string.vpn_out_of_date, Toast.LENGTH_LONG).show();
			}else if (vpnStatus == VpnHelper.stateNotBound) {
				Toast.makeText(getActivity(), R.string.vpn_package_invalid, Toast.LENGTH_LONG).show();
			}

			controller.refreshState();

		}
		else {
			//Just refresh the screen
			reload();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AppLogger.logInfo("heart","VPNDetailFragment on pause controller = " + controller);
		AppLogger.logInfo("Lifecycle","onPause");
	}

	/**
	 * Unregisters and drops the controller; the null check makes a second call do nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(controller != null) {
			controller.unregisterListeners();
			controller = null;
			AppLogger.logInfo("Lifecycle", "onDestroy Controller = null");
		}
	}
}
