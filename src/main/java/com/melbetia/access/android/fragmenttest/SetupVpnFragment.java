/*
 * Builds the VPN setup form: a read-only server field, a user-name field and a setup button, all
 * wired to one SetupVpnController. onCreate must run first, because it creates the controller and
 * reads the two-pane flags from the fragment arguments. onCreateView then registers that
 * controller as the button's click listener, the name field's text watcher and its editor-action
 * listener. Controller calls back through isUserNameEntered, getUserName, hideKeyboard,
 * setSetupButtonEnabled and closeSetup.
 */
package com.melbetia.access.android.fragmenttest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.SetupVpnController;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ArialButton;
import com.melbetia.access.android.ui.ArialEditText;
import com.melbetia.access.android.ui.ScrVPNHelpWebView;
import com.melbetia.access.android.ui.UiUtils;

public class SetupVpnFragment extends Fragment {

    private View rootView;
    private SetupVpnController controller = null;
    /**
     * Starts disabled in onCreateView and is toggled through setSetupButtonEnabled.
     */
    public ArialButton setupButton = null;
    private ArialButton secondaryButton = null;
    private ArialEditText userNameField = null;
    private ArialEditText serverIpField;

    private boolean twoPane = false;
    private boolean twoPaneClicked = false;
    private SecurityListFragment securityList;
    private int orientation;
    private LinearLayout.LayoutParams layoutParams;

    private void verifyRootView() {
        if (rootView == null) {
        }
    }

    public boolean isUserNameEntered() {
        // An empty field gives false; a field holding only spaces counts as entered.
        return (!userNameField.getText().toString().equals(""));
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the name field's window token, so the field must already be inflated.
        imm.hideSoftInputFromWindow(userNameField.getWindowToken(), 0);
    }

    public String getUserName() {
        return userNameField.getText().toString();
    }

    public void closeSetup() {
        // When detached, neither controller.unregisterListeners nor finish runs.
        if (getActivity() != null) {
            controller.unregisterListeners();
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.setup_vpn, container, false);
        UiUtils.setTextResourceOnView(rootView, R.string.setupVpnTitle,
                R.id.tv_right_pane_title);

        // findFragmentById returns null when the current layout holds no fragment with this id.
        securityList = (SecurityListFragment) getFragmentManager().findFragmentById(
                R.id.security_list);
        layoutParams = new LinearLayout.LayoutParams(190, 150);
        
        ImageView itemImage = (ImageView) rootView
                .findViewById(R.id.ivHelp);
        itemImage.setBackgroundResource(R.drawable.helpsmall0);
        
        itemImage
        	.setOnClickListener(new SetupVpnClickListener(this));

        setupButton = (ArialButton) rootView
                .findViewById(R.id.setupVpnButton);
        // Relies on onCreate having built the controller before the view is created.
        setupButton.setOnClickListener(controller);
        setupButton.setEnabled(false);
        userNameField = (ArialEditText) rootView
                .findViewById(R.id.vpnUserNameET);
        userNameField.setHint(R.string.VPNusername_hint);
        userNameField.addTextChangedListener(controller);
        userNameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userNameField.setOnEditorActionListener(controller);

        serverIpField = (ArialEditText) rootView
                .findViewById(R.id.serverIp);
        // Only the first entry of the controller's server list is shown.
        serverIpField.setText(controller.getServerList()[0]);
        // A null key listener makes the field display-only while keeping its text.
        serverIpField.setKeyListener(null);

        String serverUserName = PolicyStore.getVpnUserName();
        if (serverUserName != null && serverUserName.length() > 0) {
            // setText also fires the controller's text watcher, so a stored name can change the
            // button state.
            userNameField.setText(serverUserName);
        }

        TextView[] pageTitleArray = {userNameField};
        // Runs after any stored name is filled in, so the initial button state reflects it.
        controller.updateButtonState();

        verifyRootView();
        return rootView;
    }

    protected void openHelp() {
        Intent intentHelp = new Intent(getActivity(), ScrVPNHelpWebView.class);
        // If the help screen already sits in the task, the activities above it are cleared and
        // that instance is reused.
        intentHelp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intentHelp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new SetupVpnController(this);
        // Both keys are optional; when absent the fields keep false, but getArguments must be
        // non-null, as SetupVpnActivity ensures.
        if (getArguments().containsKey("twoPane")) {
            twoPane = getArguments()
                    .getBoolean("twoPane");
        }
        if (getArguments().containsKey("twoPaneClicked")) {
            twoPaneClicked = getArguments().getBoolean(
                    "twoPaneClicked");
        }

        // Captured once at creation; a later rotation that recreates the fragment reads it again.
        orientation = getResources().getConfiguration().orientation;
    }

    public void setSetupButtonEnabled(boolean b) {
        setupButton.setEnabled(b);
        // Text color and background are switched together with the enabled flag so the button
        // looks as active as it is.
        if (b) {
            setupButton.setTextColor(getResources().getColor(R.color.button_text_color));
            setupButton.setBackgroundResource(R.drawable.button_default_style);
        } else {
            setupButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
            setupButton.setBackgroundResource(R.drawable.bt_default_disabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        verifyRootView();
        // In two-pane mode, leave this screen when the VPN is not configured
        if(Main.vpnRequired && twoPane && !VpnHelper.isConfigured())
        	getActivity().getSupportFragmentManager().popBackStack();         
    }

}
