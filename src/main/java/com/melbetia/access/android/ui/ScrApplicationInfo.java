/*
 * Shows the details of one scanned app, passed in as a serialized MalwareAppInfo under the
 * "appinfo" extra. onCreate reads that object, and initViews binds the views, attaches the detail
 * controller to the three buttons and calls updateRiskView. updateRiskView picks the button set,
 * the risk text and the detail level from the app's status. Rejected apps get the OK/uninstall
 * button table and privacy, risk and malware details, which reuse the package, version and size
 * rows. All other statuses get a single OK button with the package, version, size and permission
 * listing. Each user interaction reschedules the auto-lock.
 */
package com.melbetia.access.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.ApplicationInfoDetailController;
import com.melbetia.access.android.malware.MalwareAppInfo;
import com.melbetia.access.android.utils.AppLogger;

public class ScrApplicationInfo extends MarbleBaseActivity {
	private ApplicationInfoDetailController clickListener = null;
	
	private MalwareAppInfo appInfo;
	private TextView appNameView = null;
	private TextView packageNameView = null;
	private TextView versionNumberView = null;
	private TextView sizeView = null;
	private TextView permissionsListView = null;
	private TextView packageLabelView = null;
	private TextView versionLabelView = null;
	private TextView sizeLabelView = null;
	private TextView permissionsLabelView = null;
	private TextView riskView = null;
	private ImageView iconView = null;
	private Button okBtn = null;
	private Button uninstallButton = null;
	private Button okButton = null;
	private TableLayout buttonsTable = null;
	
	/**
	 * Example: AppVerified hides the button table, shows the single OK button, sets the no-risk
	 * text and lists every detail. Unverified and pending share the unknown-risk text, and any
	 * other status hides the risk line entirely.
	 */
	private void updateRiskView(){
		switch (appInfo.status) {
		case AppRejected:
			buttonsTable.setVisibility(View.VISIBLE);			
			okButton.setVisibility(View.GONE);
			riskView.setText(getString(R.string.risk_text));
			showDetails();
			break;
		case AppUnverified:
			buttonsTable.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			riskView.setText(getString(R.string.unknown_risk_text));				
			showAllDetails();					
			break;
		case AppVerificationPending:
			buttonsTable.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			riskView.setText(getString(R.string.unknown_risk_text));				
			showAllDetails();					
			break;
		case AppVerified:
			buttonsTable.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			riskView.setText(getString(R.string.no_risk_text));				
			showAllDetails();		
			break;
		default:
			buttonsTable.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			riskView.setVisibility(View.GONE);
			showAllDetails();				
			break;
		}
	}
	
	private void showDetails(){		
		// Each detail is shown only when it is non-null, non-empty and does not contain the text
		// "null"; otherwise both its value and its label are hidden. For example, riskDetails of
		// "null data" hides the risk row.
		if(appInfo.privacyDetails!=null && appInfo.privacyDetails.length()>0 && !appInfo.privacyDetails.contains("null")){
			packageNameView.setVisibility(View.VISIBLE);
			packageLabelView.setVisibility(View.VISIBLE);
			// The package row is relabeled to carry privacy details; the version row below carries
			// risk details and the size row carries malware details.
			packageLabelView.setText(getString(R.string.privacy_details_text));
			packageNameView.setText(appInfo.privacyDetails);
		}else{
			packageNameView.setVisibility(View.GONE);
			packageLabelView.setVisibility(View.GONE);						
		}		
		if(appInfo.riskDetails!=null && appInfo.riskDetails.length()>0 && !appInfo.riskDetails.contains("null")){
			versionNumberView.setVisibility(View.VISIBLE);
			versionLabelView.setVisibility(View.VISIBLE);
			versionLabelView.setText(getString(R.string.risk_details_text));
			versionNumberView.setText(appInfo.riskDetails);
		}else{
			versionNumberView.setVisibility(View.GONE);
			versionLabelView.setVisibility(View.GONE);						
		}
		if(appInfo.malwareDetails!=null && appInfo.malwareDetails.length()>0 && !appInfo.malwareDetails.contains("null")){
			sizeView.setVisibility(View.VISIBLE);
			sizeLabelView.setVisibility(View.VISIBLE);
			sizeLabelView.setText(getString(R.string.malware_details_text));
			sizeView.setText(appInfo.malwareDetails);
		}else{
			sizeView.setVisibility(View.GONE);
			sizeLabelView.setVisibility(View.GONE);		
		}
		
		// Rejected apps never show the permission list.
		permissionsListView.setVisibility(View.GONE);
		permissionsLabelView.setVisibility(View.GONE);
		
		appNameView.setText(appInfo.appName);
		iconView.setImageDrawable(UiUtils.getAppIcon(appInfo.appPackage));		
	}
	
	private void showAllDetails(){
		
		// Every row is made visible first, so showPermissions can then hide only the permission
		// rows when the list is empty.
		packageNameView.setVisibility(View.VISIBLE);
		packageLabelView.setVisibility(View.VISIBLE);
		versionNumberView.setVisibility(View.VISIBLE);
		versionLabelView.setVisibility(View.VISIBLE);
		sizeView.setVisibility(View.VISIBLE);
		sizeLabelView.setVisibility(View.VISIBLE);
		permissionsListView.setVisibility(View.VISIBLE);
		permissionsLabelView.setVisibility(View.VISIBLE);
		
		appNameView.setText(appInfo.appName);
		packageNameView.setText(appInfo.appPackage);
		versionNumberView.setText(appInfo.appVersion);
		sizeView.setText(UiUtils.formatSize(appInfo.appSize));
		iconView.setImageDrawable(UiUtils.getAppIcon(appInfo.appPackage));
		
		showPermissions();
	}
	
	private void showPermissions(){
		// Appends each permission followed by a newline, so the text keeps a trailing newline;
		// permissions A and B give "A\nB\n".
		if (appInfo.appPermissions.size() > 0) {
			String text = "";

			for (int i = 0; i < appInfo.appPermissions.size(); i++) {
				text = text
						+ appInfo.appPermissions.get(i)
						+ "\n";
			}			
			permissionsListView.setText(text);
		} else {
			permissionsListView.setVisibility(View.GONE);			
			// Looks up the same label view that permissionsLabelView holds, by its id.
			findViewById(R.id.permissionsText).setVisibility(View.GONE);
		}
	}
	
	public void initViews(){
		// Has to precede setContentView, because a window feature cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.application_info);		
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		
		appNameView = (TextView) findViewById(R.id.appName);	
		packageNameView = (TextView) findViewById(R.id.packageName);
		versionNumberView = (TextView) findViewById(R.id.versionNumber);
		sizeView = (TextView) findViewById(R.id.size);
		permissionsListView = (TextView) findViewById(R.id.permissionsList);
		
		packageLabelView = (TextView) findViewById(R.id.packageText);
		versionLabelView = (TextView) findViewById(R.id.versionText);
		sizeLabelView = (TextView) findViewById(R.id.sizeText);
		permissionsLabelView = (TextView) findViewById(R.id.permissionsText);
		
		riskView = (TextView) findViewById(R.id.riskText);		
		iconView = (ImageView) findViewById(R.id.appIcon);						
		
		okButton = (Button) findViewById(R.id.okButton);
		okBtn = (Button) findViewById(R.id.okBttn);
		uninstallButton = (Button) findViewById(R.id.uninstallBttn);
		
		buttonsTable = (TableLayout) findViewById(R.id.buttonsOkUninstall);
		
		// Both OK buttons share the listener; updateRiskView leaves only one of them usable,
		// either alone or inside the button table.
		okBtn.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		uninstallButton.setOnClickListener(clickListener);		
		
		// Runs last because it uses every view bound above.
		updateRiskView();		
	}
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Read before initViews, since updateRiskView switches on its status.
		appInfo = (MalwareAppInfo) getIntent().getSerializableExtra("appinfo");
		initViews();
		Main.setCurrentActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key press restarts the auto-lock countdown.
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock","User interaction to " + this.toString());
	}
}
