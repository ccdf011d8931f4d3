/*
 * Shows a one-item list that toggles a VPN connection. On a click, if VpnHelper does not report
 * the VPN as available, a dialog is shown and the row is unchecked. Otherwise the activity
 * connects to the first configured server or disconnects, and keeps vpnConnected and the row's
 * check mark in step.
 */
package com.melbetia.access.android.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.policy.VpnConfig;

/**
 * Handles VPN settings.
 */
public class VpnPreferences extends ListActivity implements AdapterView.OnItemClickListener {
	
	private static final String[] connectivityItems = {
		"VPN Connectivity"
	};
	/**
	 * Tracks only what this activity has done. It starts false on each creation and is never read
	 * back from VpnHelper.
	 */
	private boolean vpnConnected = false;
	
	/**
	 * Shows anyconnect dialog.
	 */
	@SuppressWarnings("deprecation")
	private void showAnyConnectDialog() {
		
		// Both buttons call setCancelable(false), so the dialog can only be closed with OK or
		// Cancel.
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);	
		builder.setMessage(Main.context.getString(R.string.no_anyconnect_text));
		builder.setPositiveButton(android.R.string.ok, new PlayStoreOpenListener(DialogManager.getInstance(), this))
			.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener(DialogManager.getInstance()))
			.setCancelable(false);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Initializes the list adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item_vpn_pref, connectivityItems));
		
		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		
		listView.setOnItemClickListener(this);
		
	}
	
	/**
	 * Toggles the VPN connection when the item is clicked.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		
		CheckedTextView textView = (CheckedTextView) v;
		
		switch (position) {
		case 0:
			// Any state other than stateAvailable gets the dialog instead of a toggle.
			if (VpnHelper.getVpnState(this) != VpnHelper.stateAvailable) {
				showAnyConnectDialog();
				textView.setChecked(false);
			} else {				
				if (!vpnConnected){		
					String[] serverAddresses = VpnConfig.getInstance().getIpAddresses();
					// Only the first address is used. A null or empty list shows a toast and
					// leaves the state and check mark unchanged.
					if (serverAddresses != null && serverAddresses.length > 0) {
						VpnHelper.connect(this, serverAddresses[0]);
						vpnConnected = true;
						textView.setChecked(true);	
					} else {
						Toast.makeText(this, "No server address found", Toast.LENGTH_LONG).show();
					}
				} else {
					VpnHelper.disconnect(this);
					vpnConnected = false;
					textView.setChecked(false);	
				}
			}
			break;
		}
	}

}
