/*
 * Drives the four navigation tiles of a home layout: it finds them in the activity, marks the
 * active tab, starts the matching activity on a tap, and shows badge counts. Browser and messenger
 * taps go through RiskController. That controller may first run a server risk check behind a
 * progress dialog the user cannot cancel, then calls back here to open the screen, dismiss the
 * progress dialog or finish the activity. selectedTab records which tile was tapped, and
 * RiskController reads it to choose the screen and the dialog wording.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.fragmenttest.SettingListActivity;

public class HomeScreen implements View.OnClickListener {

    /**
     * Package-visible because the badge runnables read these tiles on the UI thread.
     */
    View securityTile, messengerTile;
    private View browserTile, settingsTile;
    private static boolean clicked;
    /**
     * 1 security, 2 browser, 3 messenger, 4 settings. It is set before RiskController starts,
     * because that controller's result handling reads it.
     */
    private int selectedTab;
    int activeTab;
    private Activity activity;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private boolean messengerFocused;
    /**
     * Holds at most one progress dialog; showProgressDialog dismisses the old one before it
     * creates a new one.
     */
    private Dialog progressDialog;
    private RiskController riskController;
    private int pendingState;
    private FeatureFlags featureFlags;

    int selectedBackground = R.drawable.sort_bttn_ck;
    int unselectedBackground = R.drawable.sort_bttn_unck;
    /**
     * These start as resource ids, but the constructor replaces them with resolved color values,
     * which styleTile passes to setTextColor.
     */
    int activeTextColor = R.color.marble_header_background_color, disabledTextColor = R.color.list_item_disabledtext_color;
    private final String warningMark = "!";

    /**
     * The activity's content view must already contain the four tile ids, because findTile sets a
     * click listener on each result. Colors are resolved before any tile is styled, and every tile
     * is reset to its normal icon before the active one is marked. The badge refresh comes last,
     * after setHome, so its counts reach this screen.
     */
    public HomeScreen(Activity activity, int activeTab) {
        this.activeTab = activeTab;
        this.activity = activity;
        activeTextColor = activity.getResources().getColor(R.color.marble_header_background_color);
        disabledTextColor = activity.getResources().getColor(R.color.list_item_disabledtext_color);
        riskController = new RiskController(activity, this);
        BadgeController badgeController = BadgeController.getInstance();
        badgeController.setHome(this);
        featureFlags = FeatureFlags.getInstance();
        securityTile = findTile(R.id.relSC);
        settingsTile = findTile(R.id.relS);
        browserTile = findTile(R.id.relB);
        messengerTile = findTile(R.id.relM);

        // Both tiles use the same count background; the security tile's count shows "!" instead of
        // a number.
        TextView messengerCountView = (TextView) messengerTile.findViewById(R.id.relCount);
        if (messengerCountView != null) {
            messengerCountView.setBackgroundResource(R.drawable.ic_messanger_count);
        }

        TextView securityCountView = (TextView) securityTile.findViewById(R.id.relCount);
        if (securityCountView != null) {
            securityCountView.setBackgroundResource(R.drawable.ic_messanger_count);
        }

        applyNormalIcons();
        /**
         * Based on Active Screen update the UI
         */
        switch (activeTab) {
            case 1: // SecurityCentre
                styleTile(securityTile, 2, R.drawable.ic_securitycenter_pressed);
                break;
            case 2: // Browser
                styleTile(browserTile, 2, R.drawable.ic_browser_pressed);
                break;
            case 3: // Messenger
                styleTile(messengerTile, 2, R.drawable.ic_messanger_pressed);
                break;
            case 4: // Settings
                styleTile(settingsTile, 2, R.drawable.ic_settings_pressed);
                break;
            default:
                break;
        }
        badgeController.refreshBadges();
    }

    @Override
    public void onClick(View v) {
        clicked = true;
        int id = v.getId();
        switch (id) {
            case R.id.relM:
                // Both branches open the messenger the same way; a tap from the messenger's own
                // tab also sets messengerFocused.
                if (activeTab == 3) {
                    messengerFocused = true;
                    selectedTab = 3;
                    onMessengerClick();
                } else {
                    selectedTab = 3;
                    onMessengerClick();
                }
                break;
            case R.id.relSC:
                // A tap on the tab already shown relaunches it with clear-top, which closes the
                // activities above it; otherwise an existing instance is brought to the front.
                if (activeTab == 1) {
                    openActivityClearTop(SecurityListActivity.class);
                } else {
                    selectedTab = 1;
                    openActivity(SecurityListActivity.class);
                }
                break;

            case R.id.relB:
                // From the browser's own tab the tap does nothing and leaves selectedTab
                // unchanged.
                if (activeTab == 2) {
                    break;
                }
                selectedTab = 2;
                // Feature flag 4 decides whether the browser path runs or the unavailable dialog
                // appears.
                if (featureFlags.isFlagSet(4) == true) {
                    onBrowserClick();
                } else {
                    showFeatureUnavailable();
                }

                break;
            case R.id.relS:
                if (activeTab == 4) {
                    openActivityClearTop(SettingListActivity.class);
                } else {
                    selectedTab = 4;
                    openActivity(SettingListActivity.class);
                }
                break;
        }
    }

    public void openActivity(Class cName) {
        Intent intent = new Intent(activity, cName);
        // Brings an already running instance of the activity to the front
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        // Passing 0 for both animations starts the new screen with no transition.
        activity.overridePendingTransition(0, 0);
    }

    public void openActivityPlain(Class cName) {
        Intent intent = new Intent(activity, cName);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public void openActivityClearTop(Class cName) {
        Intent intent = new Intent(activity, cName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public void openBrowser() {
        openActivity(BrowserActivity.class);
    }

    public void openMessenger() {
        openActivity(MarbleMessengerActivity.class);
    }

    public void openSecurityList() {
        openActivity(SecurityListActivity.class);
    }

    /**
     * If policy disables messaging, RiskController shows a dialog whose button opens the security
     * list. With risk-score auto-remediation on, a risk check runs first and RiskController's
     * result handler opens the messenger or a dialog; otherwise the messenger opens at once.
     */
    public void onMessengerClick() {
        if (PolicyStore.isMarbleMessengerEnabled() == false) {
            riskController.showMessengerDisabledDialog();
        } else {
            if (PolicyStore.isRiskScoreBasedAutoRemediationEnabled() == true) {
                showLoadingState();
                riskController.startLicenseRefresh();
            } else {
                openMessenger();
            }
        }

    }

    /**
     * Without auto-remediation the browser still goes through the root and MDM checks in
     * handleRootedDevice, which the messenger skips.
     */
    public void onBrowserClick() {

        if (PolicyStore.isRiskScoreBasedAutoRemediationEnabled() == true) {
            showLoadingState();
            riskController.startLicenseRefresh();
        } else {
            riskController.handleRootedDevice();
        }

    }

    /**
     * The sale URL string is added inside a colored font tag and rendered through Html.fromHtml.
     */
    public void showFeatureUnavailable() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        dialog.setTitle("Beacon Portal");

        SpannableString ss = new SpannableString(Main.context.getText(R.string.feature_nt_sale_url));
        Linkify.addLinks(ss, Linkify.ALL);

        String htmlcolor = "<font color=\"#2E9AFE\">";
        String closetag = "</font>";
        String msg = Main.context.getString(R.string.feature_not_vailable_txt);
        msg += " " + htmlcolor + Main.context.getString(R.string.feature_nt_sale_url) + closetag;
        dialog.setMessage(Html.fromHtml(msg));
        dialog.setPositiveButton("OK", new DismissDialogListener(this));

        // The movement method is set on the message view after show(), so the colored link text
        // responds to taps.
        AlertDialog alert = dialog.create();
        alert.show();

        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }

    public void onHidden() {
    }

    /**
     * Resets pendingState to 0 first, then closes the dialog only if one exists and is showing.
     */
    public void dismissProgressDialog() {
        Log.i("Progress", "DISMISS");
        setPendingState(0);
        if (progressDialog != null && true == progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes both the progress dialog and any RiskController dialog; resetUi runs the same steps.
     */
    public void resetState() {
        dismissProgressDialog();
        if (riskController != null) {
            riskController.dismissDialog();
        }
    }

    public void finishActivity() {
        activity.finish();
    }

    /**
     * Registers this screen as the tile's click listener, so taps reach onClick.
     */
    private View findTile(int res) {
        View tile = activity.findViewById(res);
        tile.setOnClickListener(this);
        return tile;
    }

    private void applyNormalIcons() {
        styleTile(securityTile, 1, R.drawable.ic_securitycenter_normal);
        styleTile(settingsTile, 1, R.drawable.ic_settings_normal);
        styleTile(messengerTile, 1, R.drawable.ic_messanger_normal);
        styleTile(browserTile, 1, R.drawable.ic_browser_normal);
    }

    /**
     * Mode 1 gives the unselected background and disabled text color, and mode 2 the selected
     * ones; any other mode changes only the icon.
     */
    private void styleTile(View tile, int mode, int iconResource) {

        ImageView icon = (ImageView) tile.findViewById(R.id.ivIcon);
        icon.setImageResource(iconResource);

        TextView titleView = (TextView) tile.findViewById(R.id.txtTitle);
        switch (mode) {
            case 1:
                tile.setBackgroundResource(unselectedBackground);
                titleView.setTextColor(disabledTextColor);
                break;

            case 2:
                tile.setBackgroundResource(selectedBackground);
                titleView.setTextColor(activeTextColor);
                break;
        }
    }

    /**
     * pendingState goes to 1 here and back to 0 in dismissProgressDialog.
     */
    public void showLoadingState() {
        setPendingState(1);
        showProgressDialog();
    }

    /**
     * The change is posted to the activity's UI thread, so BadgeController can call this from
     * whatever thread delivers an event.
     */
    public void showMessengerBadge(int count) {
        if (messengerTile != null) {
            activity.runOnUiThread(new TileBadgeMessengerRunnable(this, count));
        }
    }

    public void showSecurityBadge(int count) {
        activity.runOnUiThread(new TileBadgeSecurityRunnable(this, count));
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public void setPendingState(int pendingState) {
        this.pendingState = pendingState;
    }

    private void showProgressDialog() {
        Log.i("Progress", "SHOW");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progress_dialog);
        TextView text = (TextView) progressDialog.findViewById(R.id.progresstext);
        text.setText(activity.getString(R.string.dlg_risk_progress_text));
        // Not cancelable, so the back key cannot close it; only dismissProgressDialog or another
        // showProgressDialog call does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideHeaderBar() {
        activity.findViewById(R.id.header_bar).setVisibility(View.GONE);
    }

    public void resetUi() {
        dismissProgressDialog();
        if (riskController != null) {
            riskController.dismissDialog();
        }
    }
}
