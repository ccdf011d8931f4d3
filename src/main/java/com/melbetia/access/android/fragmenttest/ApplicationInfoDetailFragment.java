/*
 * Shows the detail screen for one scanned app, taken as a MalwareAppInfo from the "appinfo"
 * argument. onCreateView binds the views, attaches the controller to all three buttons, and calls
 * updateStatus. updateStatus picks an icon, subheading and button set from the app's status. It
 * then fills the rows either with full package details or, for rejected apps, with the privacy,
 * risk and malware texts. The controller calls back into closeScreen, whitelistApp and scanApp.
 */
package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.ApplicationInfoDetailController;
import com.melbetia.access.android.malware.MalwareAppInfo;
import com.melbetia.access.android.ui.UiUtils;

public class ApplicationInfoDetailFragment extends Fragment {

	private View rootView;
	private SecurityListFragment securityList;
	private ApplicationInfoDetailController controller = null;
	private ImageView statusIcon = null;
	private TextView subheading = null;
	private TextView appName = null;
	private TextView packageName = null;
	private TextView versionNumber = null;
	private TextView sizeText = null;
	private TextView permissionsList = null;
	private TextView packageLabel = null;
	private TextView versionLabel = null;
	private TextView sizeLabel = null;
	private TextView permissionsLabel = null;
	private TextView riskText = null;
	private ImageView appIcon = null;
	private Button okButton = null;
	private Button uninstallButton = null;
	private Button closeButton = null;
	private TableLayout buttonsLayout = null;
	private MalwareAppInfo appInfo;
	public boolean twoPane = false;

	private void verifyView() {
		if (rootView == null) {
		}
	}

	private void updateStatus() {
		// Verified, pending, unverified and no-info apps get the single close button and the full
		// details. Only AppRejected shows the button table and the malware rows. A status not
		// listed here changes none of these views.
		switch (appInfo.status) {
			case AppVerified:
				buttonsLayout.setVisibility(View.GONE);
				closeButton.setVisibility(Button.VISIBLE);
				subheading.setText(getString(R.string.no_risk_text));
				statusIcon.setImageResource(R.drawable.correct);
				showAllDetails();
				break;
			case AppVerificationPending:
			case AppUnverified:
			case AppInfoNotAvailable:
				buttonsLayout.setVisibility(View.GONE);
				closeButton.setVisibility(Button.VISIBLE);
				subheading.setText(getString(R.string.unknown_risk_text));
				statusIcon.setImageResource(R.drawable.question);
				showAllDetails();
				break;
			case AppRejected:
				buttonsLayout.setVisibility(View.VISIBLE);
				closeButton.setVisibility(Button.GONE);
				subheading.setText(getString(R.string.risk_text));
				statusIcon.setImageResource(R.drawable.cross);
				showMalwareDetails();
				break;
		}

		// In two-pane mode the close button is made INVISIBLE, not GONE, so it keeps its space in
		// the layout.
		if(twoPane)
			closeButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * The package, version and size rows are reused for the privacy, risk and malware texts, with
	 * their labels renamed. Each row shows only if its text is non-null, non-empty and does not
	 * contain the substring "null"; a text such as "null" or "no null data" hides its row.
	 */
	private void showMalwareDetails(){
		if (((appInfo.privacyDetails != null) && (appInfo.privacyDetails.length() > 0) && !appInfo.privacyDetails.contains("null"))) {
		packageName.setVisibility(View.VISIBLE);
		packageLabel.setVisibility(View.VISIBLE);
		packageLabel.setText(getString(R.string.privacy_details_text));
		packageName.setText(appInfo.privacyDetails);
		}else {
			packageName.setVisibility(View.GONE);
			packageLabel.setVisibility(View.GONE);
		}

		if (((appInfo.riskDetails != null) && (appInfo.riskDetails.length() > 0) && !appInfo.riskDetails.contains("null"))) {
		versionNumber.setVisibility(View.VISIBLE);
		versionLabel.setVisibility(View.VISIBLE);
		versionLabel.setText(getString(R.string.risk_details_text));
		versionNumber.setText(appInfo.riskDetails);
		}else {
			versionNumber.setVisibility(View.GONE);
			versionLabel.setVisibility(View.GONE);
		}
		
		if (((appInfo.malwareDetails != null) && (appInfo.malwareDetails.length() > 0) && !appInfo.malwareDetails.contains("null"))) {
		sizeText.setVisibility(View.VISIBLE);
		sizeLabel.setVisibility(View.VISIBLE);
		sizeLabel.setText(getString(R.string.malware_details_text));
		sizeText.setText(appInfo.malwareDetails);
		}
		else {
			sizeText.setVisibility(View.GONE);
			sizeLabel.setVisibility(View.GONE);
		}
		
		// Permissions are always hidden for rejected apps.
		permissionsList.setVisibility(View.GONE);
		permissionsLabel.setVisibility(View.GONE);

		appName.setText(appInfo.appName);
		appIcon.setImageDrawable(UiUtils.getAppIcon(appInfo.appPackage));
	}
	
	private void showAllDetails() {
		packageName.setVisibility(View.VISIBLE);
		packageLabel.setVisibility(View.VISIBLE);
		versionNumber.setVisibility(View.VISIBLE);
		versionLabel.setVisibility(View.VISIBLE);
		sizeText.setVisibility(View.VISIBLE);
		sizeLabel.setVisibility(View.VISIBLE);
		permissionsList.setVisibility(View.VISIBLE);
		permissionsLabel.setVisibility(View.VISIBLE);

		appName.setText(appInfo.appName);
		packageName.setText(appInfo.appPackage);
		versionNumber.setText(appInfo.appVersion);
		sizeText.setText(UiUtils.formatSize(appInfo.appSize));
		appIcon.setImageDrawable(UiUtils.getAppIcon(appInfo.appPackage));
		showPermissions();
	}
	
	/**
	 * Joins permissions one per line, each ending in a newline, for example ["INTERNET","CAMERA"]
	 * gives "INTERNET\nCAMERA\n". An empty list hides both the list and its label, undoing the
	 * VISIBLE set by showAllDetails.
	 */
	private void showPermissions() {
		String s = "";
		if (appInfo.appPermissions.size() > 0) {
			for (int i = 0; i < appInfo.appPermissions.size(); i++) {
				String perm = (String) appInfo.appPermissions.get(i);
				s += perm + "\n";
			}
			permissionsList.setText(s);
		}
		else	{
			permissionsList.setVisibility(View.GONE);
			permissionsLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts uninstalling the shown app's package.
	 */
	public void whitelistApp() {
		UiUtils.uninstallPackage(appInfo.appPackage);
	}

	public void closeScreen() {
		if (getActivity() != null) {
			controller.unregisterListeners();
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.application_info, container, false);

		securityList = (SecurityListFragment) getFragmentManager().findFragmentById(R.id.security_list);

		appName = (TextView) rootView.findViewById(R.id.appName);
		packageName = (TextView) rootView.findViewById(R.id.packageName);
		versionNumber = (TextView) rootView.findViewById(R.id.versionNumber);
		sizeText = (TextView) rootView.findViewById(R.id.size);
		permissionsList = (TextView) rootView
				.findViewById(R.id.permissionsList);

		packageLabel = (TextView) rootView.findViewById(R.id.packageText);
		versionLabel = (TextView) rootView.findViewById(R.id.versionText);
		sizeLabel = (TextView) rootView.findViewById(R.id.sizeText);
		permissionsLabel = (TextView) rootView
				.findViewById(R.id.permissionsText);
		riskText = (TextView) rootView.findViewById(R.id.riskText);
		appIcon = (ImageView) rootView.findViewById(R.id.appIcon);
		// closeButton is the view with id okButton, while okButton is okBttn; the controller tells
		// them apart by view.
		closeButton = (Button) rootView.findViewById(R.id.okButton);
		statusIcon = (ImageView) rootView.findViewById(R.id.status_icon);
		subheading = (TextView) rootView.findViewById(R.id.tvSubheading);
		okButton = (Button) rootView.findViewById(R.id.okBttn);
		uninstallButton = (Button) rootView.findViewById(R.id.uninstallBttn);
		buttonsLayout = (TableLayout) rootView
				.findViewById(R.id.buttonsOkUninstall);

		okButton.setOnClickListener(controller);
		closeButton.setOnClickListener(controller);
		uninstallButton.setOnClickListener(controller);

		// The risk line is always hidden; the status icon and subheading carry the risk level.
		riskText.setVisibility(View.GONE);

		verifyView();
		// Needs appInfo, so arguments must carry "appinfo"; it runs after every view and listener
		// is bound because it sets their visibility.
		updateStatus();
		
		return rootView;
	}

	/**
	 * Pops the host activity's fragment back stack.
	 */
	public void scanApp() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		controller = new ApplicationInfoDetailController(this);
		// twoPane is read only when "appinfo" is present, and defaults to false if its key is
		// absent.
		if (getArguments().containsKey("appinfo")) {
			appInfo = (MalwareAppInfo) getArguments().getSerializable(
					"appinfo");
			twoPane = getArguments().getBoolean("twoPane");
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		verifyView();
	}
}
