/*
 * Builds and refreshes a five-row security status list: an overall status row, then the operating
 * system, VPN, installed-app risk and recommended-apps rows. onCreateView creates the rows and a
 * StatusListAdapter over them, then calls hideKeyboard. hideKeyboard resets the problem and
 * warning counters and fills each row from policy, VPN, malware and app-catalog state. It then
 * derives the status row from those counters. populateVpnItem also increments the counters, so
 * their values only mean something inside one hideKeyboard pass. setTwoPane switches the list
 * between the dual-pane and single-pane look.
 */
package com.melbetia.access.android.fragmenttest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.malware.MalwareAppInfo;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.malware.MalwareManager;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.ui.BadgeController;
import com.melbetia.access.android.ui.StatusListAdapter;
import com.melbetia.access.android.ui.ListItem;
import com.melbetia.access.android.ui.FeatureFlags;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.RootDetector;

import java.util.ArrayList;

public class SecurityListFragment extends BaseListFragment {
    private View rootView;
    /**
     * Set by the hosting activity through setTwoPane. It picks the list style and also the gray
     * background drawable that hideKeyboard gives to disabled rows.
     */
    private boolean twoPane;
    /**
     * Flags 0, 1, 2 and 3 decide whether the OS, VPN, apps and recommended-apps rows stay enabled.
     * hideKeyboard dereferences this, so onCreateView assigns it first.
     */
    private FeatureFlags visibilityStore;
    private ImageView iconView = null;
    /**
     * Counts red findings in the current hideKeyboard pass. Any value above zero makes the status
     * row red.
     */
    private int problemCount = 0;
    /**
     * Counts yellow findings. The status row only uses it when problemCount is zero.
     */
    private int warningCount = 0;
    /**
     * Raw list of ListItem rows, shared with the adapter. onDestroyView sets it to null, which is
     * how hideKeyboard tells that the view is gone.
     */
    private ArrayList items;
    private ListItem statusItem, osItem, vpnItem, appsItem, recommendedItem;
    /**
     * Null until initVpnManager runs, and null again after onDestroyView.
     */
    private VpnConfig vpnConfig;

    private void initVpnManager() {
        // Keeps the instance from getInstance() so populateVpnItem can read its IP addresses on
        // every refresh.
        this.vpnConfig = VpnConfig.getInstance();
    }

    /**
     * Two-pane mode uses list_background with no dividers. Single pane uses the screen background,
     * 2-pixel dividers, and turns off focus, pressed and selected state. This reads listView, so
     * onCreateView calls it only after super.onCreateView(...) has returned.
     */
    private void applyPaneStyle() {
        AppLogger.logInfo("pane", "SecurityListFragment onCreateView mTwoPane: " + this.twoPane);
        if (this.twoPane) {
            listView.setBackgroundResource(R.drawable.list_background);
            listView.setDividerHeight(0);
        } else {
            listView.setBackgroundResource(R.color.screen_background_color);
            listView.setDividerHeight(2);
            listView.setFocusableInTouchMode(false);
            listView.setPressed(false);
            listView.setSelected(false);
            listView.setFocusable(false);
            listView.setSelector(R.color.marble_list_selector_background_color);
        }
    }

    /**
     * The checks run in priority order and the first match decides the row. Every outcome except
     * Main.vpnConnected adds a problem. An empty trusted-access configuration wins even when the
     * VPN is unsupported. When vpnConfig is null, the row and the counts are left unchanged.
     */
    private void populateVpnItem(ListItem vpnItem) {
        if (vpnConfig != null) {
            // Read once up front, but only the third check uses it, after the policy and support
            // checks have passed.
            String[] ipAddresses = vpnConfig.getIpAddresses();
            // First check: the trusted-access configuration from PolicyStore must be non-empty
            // before any VPN support or state is looked at.
            if (PolicyStore.getTrustedAccessConf().equals("")) {
                problemCount++;
                vpnItem.setIcon(R.drawable.cross);
                vpnItem.setTitle(getResources().getString(R.string.vpnDisabledDialogMessage_securitycenter));
            } else if (!VpnHelper.isSupported()) {
                problemCount++;
                vpnItem.setIcon(R.drawable.cross);
                vpnItem.setTitle(getResources().getString(R.string.VPNNotSupportedDialogMessage_securitycenter));
            } else if (ipAddresses == null || ipAddresses.length <= 0 || ipAddresses[0].equals("")) {
                problemCount++;
                vpnItem.setIcon(R.drawable.cross);
                vpnItem.setTitle(getResources().getString(R.string.noVPNConfDialogMessage_securitycenter));
            } else if (Main.vpnConnected) {
                vpnItem.setIcon(R.drawable.correct);
                vpnItem.setTitle(getResources().getString(R.string.vpn_secure_connected_text));
            } else if (getActivity() == null || VpnHelper.getVpnState((Context) getActivity()) == VpnHelper.stateAvailable) {
                problemCount++;
                vpnItem.setIcon(R.drawable.cross);
                vpnItem.setTitle(getResources().getString(R.string.vpn_secure_not_connected_text));
            } else {
                problemCount++;
                vpnItem.setIcon(R.drawable.cross);
                vpnItem.setTitle(getResources().getString(R.string.vpn_secure_not_configured_text));
            }
        }
    }

    /**
     * Asks the BadgeController instance to refresh its badges. hideKeyboard calls this as its last
     * step.
     */
    public void refreshDashboard() {
        BadgeController.getInstance().refreshBadges();
    }

    /**
     * Rows are added in a fixed order, and hideKeyboard reads them back by index 0..4. Each
     * ListItem id equals its list position. initVpnManager must run before hideKeyboard, because
     * populateVpnItem does nothing while vpnConfig is null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched before hideKeyboard runs, because hideKeyboard reads the enable flags from it.
        this.visibilityStore = FeatureFlags.getInstance();
        AppLogger.logError("Leak", "onCreateView SecListFrag");
        this.statusItem = new ListItem(0);
        this.osItem = new ListItem(1);
        this.vpnItem = new ListItem(2);
        this.appsItem = new ListItem(3);
        this.recommendedItem = new ListItem(4);
        this.items = new ArrayList();
        this.items.add(this.statusItem);
        this.items.add(this.osItem);
        this.items.add(this.vpnItem);
        this.items.add(this.appsItem);
        this.items.add(this.recommendedItem);
        if (PolicyStore.isMarbleMessengerEnabled()) {
            this.items.size();
        }
        // adapter is the inherited field. It wraps the same items list, so changes made to the
        // ListItem objects show after notifyDataSetChanged.
        this.adapter = new StatusListAdapter(getActivity(), R.layout.fragment_list_item, this.items);
        // The base class inflates the view and provides listView. Setting the adapter and the pane
        // style below depend on it.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.listView.setAdapter(this.adapter);
        initVpnManager();
        applyPaneStyle();
        hideKeyboard();
        return this.rootView;
    }

    /**
     * Recomputes every row. Returns without work when items is null (after onDestroyView()), when
     * items is empty, or when getActivity() is null. The status row is filled last because it
     * depends on the counts gathered from the other rows.
     */
    public void hideKeyboard() {
        if (this.items != null && this.items.size() != 0 && getActivity() != null) {
            // Reset on every pass because the checks below only increment. Without the reset, a
            // second call would count the same findings twice.
            this.problemCount = 0;
            this.warningCount = 0;
            // These locals shadow the fields of the same names. Rows are taken by list position,
            // not through the fields.
            ListItem statusItem = (ListItem) this.items.get(0);
            ListItem osItem = (ListItem) this.items.get(1);
            ListItem vpnItem = (ListItem) this.items.get(2);
            ListItem appsItem = (ListItem) this.items.get(3);
            ListItem recommendedAppsItem = (ListItem) this.items.get(4);
            if (PolicyStore.isMarbleMessengerEnabled()) {
                this.items.size();
            }
            // A cleared flag disables its row. A set flag never re-enables it, so once disabled, a
            // row stays disabled for the life of this items list.
            if (!this.visibilityStore.isFlagSet(0)) {
                osItem.setEnabled(false);
            }
            if (!this.visibilityStore.isFlagSet(1)) {
                vpnItem.setEnabled(false);
            }
            if (!this.visibilityStore.isFlagSet(2)) {
                appsItem.setEnabled(false);
            }
            if (!this.visibilityStore.isFlagSet(3)) {
                recommendedAppsItem.setEnabled(false);
            }
            // The OS row has no disabled styling. Its content is filled whether or not the row is
            // enabled.
            if (osItem != null) {
                osItem.setSummary(getResources().getString(R.string.short_os_text));
                osItem.setTag(getResources().getString(R.string.os_text));
                // On a rooted device the row follows the policy's jailbroken-device login action,
                // matched ignoring case. ALLOW is green, WARN adds a warning and DENY adds a
                // problem. Any other non-null value leaves the title, icon and counters as they
                // were.
                if (RootDetector.isDeviceRooted()) {
                    String osStatus = PolicyStore.getReadyInstance().getJailBrokeDeviceLoginAction();
                    if (osStatus != null) {
                        if (osStatus.equalsIgnoreCase("ALLOW")) {
                            osItem.setTitle(getResources().getString(R.string.os_rooted_text));
                            osItem.setIcon(R.drawable.correct);
                        } else if (osStatus.equalsIgnoreCase("WARN")) {
                            this.warningCount++;
                            osItem.setTitle(getResources().getString(R.string.os_rooted_text));
                            osItem.setIcon(R.drawable.question);
                        } else if (osStatus.equalsIgnoreCase("DENY")) {
                            this.problemCount++;
                            osItem.setTitle(getResources().getString(R.string.os_rooted_text));
                            osItem.setIcon(R.drawable.cross);
                        }
                    } else {
                        // A rooted device with no login action in the policy shows the up-to-date
                        // text with a green icon.
                        osItem.setTitle(getResources().getString(R.string.os_upto_date_text));
                        osItem.setIcon(R.drawable.correct);
                    }
                } else {
                    osItem.setTitle(getResources().getString(R.string.os_not_rooted_text));
                    osItem.setIcon(R.drawable.correct);
                }
            }
            if (vpnItem != null) {
                // Both branches fill the row the same way and both call populateVpnItem. A
                // disabled row also gets a gray background, chosen by twoPane, and darker disabled
                // text.
                if (vpnItem.isEnabled()) {
                    vpnItem.setSummary(getResources().getString(R.string.short_network_data_vpn_text));
                    vpnItem.setTag(getResources().getString(R.string.network_data_vpn_text));
                    populateVpnItem(vpnItem);
                } else {
                    // A disabled VPN row still runs the VPN checks, so it can still add a problem
                    // and turn the status row red.
                    vpnItem.setSummary(getResources().getString(R.string.short_network_data_vpn_text));
                    vpnItem.setTag(getResources().getString(R.string.network_data_vpn_text));
                    populateVpnItem(vpnItem);
                    if (this.twoPane) {
                        vpnItem.setBackgroundRes(R.drawable.list_item_dual_pane_moregray);
                    } else {
                        vpnItem.setBackgroundRes(R.drawable.list_item_moregray);
                    }
                    vpnItem.setTextColor(getResources().getColor(R.color.list_item_disabledtext_color_dark));
                }
            }
            if (appsItem != null) {
                if (appsItem.isEnabled()) {
                    appsItem.setSummary(getResources().getString(R.string.short_apps_text));
                    appsItem.setTag(getResources().getString(R.string.apps_text));
                    // getRiskLevel is called again for each comparison. Risky adds a problem,
                    // MayBeRisky adds a warning, and any other level is shown green.
                    if (MalwareManager.getInstance().getRiskLevel().equals(MalwareAppInfo.RiskLevel.Risky)) {
                        this.problemCount++;
                        appsItem.setTitle(getResources().getString(R.string.risk_apps_red_sub_text));
                        appsItem.setIcon(R.drawable.cross);
                    } else if (MalwareManager.getInstance().getRiskLevel().equals(MalwareAppInfo.RiskLevel.MayBeRisky)) {
                        this.warningCount++;
                        appsItem.setTitle(getResources().getString(R.string.risk_apps_yellow_sub_text));
                        appsItem.setIcon(R.drawable.question);
                    } else {
                        appsItem.setTitle(getResources().getString(R.string.green_apps_sub_text));
                        appsItem.setIcon(R.drawable.correct);
                    }
                } else {
                    // A disabled apps row always shows the yellow risk text with a cross icon and
                    // adds nothing to the counters, whatever the malware state.
                    appsItem.setSummary(getResources().getString(R.string.short_apps_text));
                    appsItem.setTitle(getResources().getString(R.string.risk_apps_yellow_sub_text));
                    appsItem.setIcon(R.drawable.cross);
                    if (this.twoPane) {
                        appsItem.setBackgroundRes(R.drawable.list_item_dual_pane_moregray);
                    } else {
                        appsItem.setBackgroundRes(R.drawable.list_item_moregray);
                    }
                    appsItem.setTextColor(getResources().getColor(R.color.list_item_disabledtext_color_dark));
                }
            }
            if (recommendedAppsItem != null) {
                if (recommendedAppsItem.isEnabled()) {
                    recommendedAppsItem.setSummary(getResources().getString(R.string.recommended_apps_text));
                    // An uninstall-remediation list adds a problem and a partially installed list
                    // adds a warning. emptyAppList and every other list type are green, with
                    // different titles.
                    if (AppCatalogManager.getInstance().getListType().equals(AppCatalogManager.AppListType.remediationUninstallAppList)) {
                        this.problemCount++;
                        recommendedAppsItem.setTitle(getResources().getString(R.string.uninstall_remediation_apps_sub_text));
                        recommendedAppsItem.setIcon(R.drawable.cross);
                    } else if (AppCatalogManager.getInstance().getListType().equals(AppCatalogManager.AppListType.partiallyInstalledAppList)) {
                        this.warningCount++;
                        recommendedAppsItem.setTitle(getResources().getString(R.string.install_recommended_apps_sub_text));
                        recommendedAppsItem.setIcon(R.drawable.question);
                    } else {
                        if (AppCatalogManager.getInstance().getListType().equals(AppCatalogManager.AppListType.emptyAppList)) {
                            recommendedAppsItem.setTitle(getResources().getString(R.string.empty_list_recommended_apps_sub_text));
                        } else {
                            recommendedAppsItem.setTitle(getResources().getString(R.string.recommended_apps_all_installed_sub_text));
                        }
                        recommendedAppsItem.setIcon(R.drawable.correct);
                    }
                } else {
                    // A disabled recommended-apps row shows the empty-list text with a green icon
                    // and adds nothing to the counters.
                    recommendedAppsItem.setSummary(getResources().getString(R.string.recommended_apps_text));
                    recommendedAppsItem.setIcon(R.drawable.correct);
                    recommendedAppsItem.setTitle(getResources().getString(R.string.empty_list_recommended_apps_sub_text));
                    if (this.twoPane) {
                        recommendedAppsItem.setBackgroundRes(R.drawable.list_item_dual_pane_moregray);
                    } else {
                        recommendedAppsItem.setBackgroundRes(R.drawable.list_item_moregray);
                    }
                    recommendedAppsItem.setTextColor(getResources().getColor(R.color.list_item_disabledtext_color_dark));
                }
            }
            if (statusItem != null) {
                statusItem.setStatusIcon(0);
                // Red wins over yellow, which wins over green. Example: a WARN rooted device plus
                // a Risky app gives problemCount 1 and warningCount 1, so the row is red.
                if (this.problemCount > 0) {
                    statusItem.setTag(getResources().getString(R.string.red_securtiy_status_text));
                    statusItem.setSummary(getResources().getString(R.string.red_securtiy_status_text));
                    statusItem.setTitle(getResources().getString(R.string.risk_securtiy_status_sub_text));
                    statusItem.setIcon(R.drawable.cross);
                } else if (this.warningCount > 0) {
                    statusItem.setTag(getResources().getString(R.string.yellow_securtiy_status_text));
                    statusItem.setSummary(getResources().getString(R.string.yellow_securtiy_status_text));
                    statusItem.setTitle(getResources().getString(R.string.yellow_risk_securtiy_status_sub_text));
                    statusItem.setIcon(R.drawable.question);
                } else {
                    statusItem.setTag(getResources().getString(R.string.green_securtiy_status_text));
                    statusItem.setSummary(getResources().getString(R.string.green_securtiy_status_text));
                    statusItem.setTitle(getResources().getString(R.string.securtiy_status_sub_text));
                    statusItem.setIcon(R.drawable.correct);
                }
            }
            if (this.adapter != null) {
                // Needed because the rows were changed in place; the list does not redraw them by
                // itself.
                this.adapter.notifyDataSetChanged();
            }
            refreshDashboard();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle trace at error level under the Leak tag, paired with the logs in onCreateView
        // and onDestroy.
        AppLogger.logError("Leak", "onStart SecListFrag");
    }

    /**
     * Moves the selection, then fires performItemClick, so the list's item-click listener runs as
     * it would for a tap.
     */
    public void selectItem(int position) {
        this.listView.setSelection(position);
        this.listView.performItemClick(this.listView.getChildAt(position), position, this.listView.getAdapter().getItemId(position));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once items is cleared and nulled, hideKeyboard returns without work until onCreateView
        // builds a new list.
        this.items.clear();
        this.items = null;
        this.rootView = null;
        // initVpnManager fetches it again in the next onCreateView.
        this.vpnConfig = null;
        this.statusItem = null;
        this.appsItem = null;
        this.osItem = null;
        this.vpnItem = null;
    }

    /**
     * Restyles listView at once through applyPaneStyle, so the fragment's view must already exist.
     * The disabled-row backgrounds chosen from twoPane change only on the next hideKeyboard call.
     */
    public void setTwoPane(boolean twoPane) {
        AppLogger.logInfo("pane", "SecurityListFragment mTwoPane: " + twoPane);
        this.twoPane = twoPane;
        applyPaneStyle();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logError("Leak", "onDestroy SecListFrag");
    }
}
