/*
 * Hosts the settings list and opens the screen for each selected row. setupLayout picks the tablet
 * layout when UiUtils.isTablet says so. It turns on two-pane mode only when that layout contains
 * the fragment_detail container. In two-pane mode, onItemSelected replaces the detail fragment in
 * place. In single-pane mode it starts a separate detail activity. The LogoutController is created
 * in onCreate and released in onDestroy. onResume refreshes the list rows and badges. Back and
 * Menu presses are filtered in onKeyDown.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.LogoutController;
import com.melbetia.access.android.ui.BadgeController;
import com.melbetia.access.android.ui.FeatureFlags;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;

public class SettingListActivity extends MarbleBaseFragmentActivity implements BaseListFragment.Callbacks {
    /**
     * Static, so it is shared by every instance in the process. setupLayout sets it again on every
     * layout setup.
     */
    public static boolean twoPane = false;
    private static String cachedValue = null;
    private static SharedPreferences prefs = null;
    /**
     * Static. setupLayout sets it to 1 in two-pane mode.
     */
    public static int selectedListType = -1;
    /**
     * Holds the id string of the most recently selected row.
     */
    private String lastAction = "";
    public Handler handler = new SettingListHandler(this);
    public int optionOne = 1;
    public int optionThree = 3;
    public int optionTwo = 2;
    private HomeScreen autoLockHelper;
    private ImageView leftIcon = null;
    /**
     * Zero means the list is at its top level. onKeyDown swallows Back whenever it is non-zero.
     */
    public int fragmentLevel = 0;
    /**
     * Created in onCreate and set to null in onDestroy. onItemSelected with id 5 and logout
     * dereference it, so they rely on onCreate having run.
     */
    private LogoutController navigator = null;
    public Dialog dialog;
    private Message pendingMessage = null;
    private ImageView rightIcon = null;
    private FeatureFlags tabVisibility;
    private TextView titleView = null;

    final void setupLayout() {
        // Reset first, so a phone layout, or a tablet layout without a detail container, ends up
        // single-pane.
        twoPane = false;
        if (UiUtils.isTablet(this)) {
            setContentView(R.layout.activity_setting_list);
            // Two-pane depends on whether the inflated tablet layout contains fragment_detail, not
            // on the tablet check alone.
            if (findViewById(R.id.fragment_detail) != null) {
                twoPane = true;
                ((SettingListFragment) getSupportFragmentManager().findFragmentById(R.id.security_list)).setActivateOnItemClick(true);
            }
        } else {
            setContentView(R.layout.activity_setting_list_singlepane);
        }
        // Created here, so onPause, onResume and onDestroy all rely on setupLayout having run
        // first.
        this.autoLockHelper = new HomeScreen(this, 4);
        if (twoPane) {
            // Two-pane mode opens id "2", the about-us detail, in the detail pane right away.
            onItemSelected("2");
            BaseListFragment.choiceMode = 1;
            selectedListType = 1;
        }
        AppLogger.logInfo("pane", "SecurityListActivity mTwoPane: " + twoPane);
        SettingListFragment fragment = (SettingListFragment) getSupportFragmentManager().findFragmentById(R.id.security_list);
        if (fragment != null) {
            fragment.setTwoPane(twoPane);
        }
        setFragmentLevel(0);
    }

    private void popToList() {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named "list" is popped
        // together with everything above it.
        getSupportFragmentManager().popBackStack("list", 1);
    }

    /**
     * Detail fragments live in two managers. The change-password dialog fragment goes in the
     * framework manager, and the about and help fragments go in the support manager. Before a
     * support fragment is placed in fragment_detail, any framework fragment there is removed.
     * showChangePassword does the reverse.
     */
    private void removeFrameworkDetail() {
        android.app.Fragment detail = getFragmentManager().findFragmentById(R.id.fragment_detail);
        if (detail != null) {
            getFragmentManager().beginTransaction().remove(detail).commit();
        }
    }

    private void showChangePassword() {
        Bundle arguments = new Bundle();
        DialogFragment fragment = ChangePasswordDialogFragment.newInstance(false);
        // Every detail fragment gets the current twoPane value under the key "twoPane".
        arguments.putBoolean("twoPane", twoPane);
        fragment.setArguments(arguments);
        android.support.v4.app.Fragment supportDetail = getSupportFragmentManager().findFragmentById(R.id.fragment_detail);
        if (supportDetail != null) {
            getSupportFragmentManager().beginTransaction().remove(supportDetail).commit();
        }
        getFragmentManager().beginTransaction().replace(R.id.fragment_detail, fragment).commit();
    }

    private void showAboutUs() {
        Bundle arguments = new Bundle();
        AboutUsDetailFragment aboutUsDetailFragment = new AboutUsDetailFragment();
        arguments.putBoolean("twoPane", twoPane);
        aboutUsDetailFragment.setArguments(arguments);
        removeFrameworkDetail();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, aboutUsDetailFragment).commit();
    }

    private void showHelp() {
        Bundle arguments = new Bundle();
        HelpDetailFragment fragment = new HelpDetailFragment();
        arguments.putBoolean("twoPane", twoPane);
        fragment.setArguments(arguments);
        removeFrameworkDetail();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, fragment).commit();
    }

    public void setFragmentLevel(int level) {
        this.fragmentLevel = level;
    }

    @Override
    public void onItemSelected(String id) {
        // Integer.parseInt below throws NumberFormatException for a non-numeric id.
        this.lastAction = id;
        if (twoPane) {
            // Two-pane: the back stack is popped to the "list" entry first, then the chosen detail
            // is shown inside this activity. Ids outside 2..5 do nothing.
            popToList();
            switch (Integer.parseInt(id)) {
                case 2:
                    showAboutUs();
                    return;
                case 3:
                    showChangePassword();
                    return;
                case 4:
                    showHelp();
                    return;
                case 5:
                    this.navigator.logout();
                    return;
                default:
                    return;
            }
        } else {
            // Single pane: ids 2, 3 and 4 start separate detail activities and 5 logs out through
            // navigator. Any other id does nothing.
            switch (Integer.parseInt(id)) {
                case 2:
                    openAboutUs();
                    return;
                case 3:
                    openChangePassword();
                    return;
                case 4:
                    openHelp();
                    return;
                case 5:
                    this.navigator.logout();
                    return;
                default:
                    return;
            }
        }
    }

    public void scrollToItem(int position) {
        // Does nothing when no SettingListFragment is attached at R.id.security_list. Otherwise
        // selectItem also performs an item click.
        SettingListFragment listFragment = (SettingListFragment) getSupportFragmentManager().findFragmentById(R.id.security_list);
        if (listFragment != null) {
            listFragment.selectItem(position);
        }
    }

    public int getFragmentLevel() {
        return this.fragmentLevel;
    }

    public void refreshFragmentItems() {
        // Rebuilds the fragment's row summaries through hideKeyboard. Skipped when the fragment is
        // not attached.
        SettingListFragment listFragment = (SettingListFragment) getSupportFragmentManager().findFragmentById(R.id.security_list);
        if (listFragment != null) {
            listFragment.hideKeyboard();
        }
    }

    public void logout() {
        // Unregisters navigator's listeners before closing the activity.
        this.navigator.unregisterListeners();
        finish();
    }

    public void openAboutUs() {
        startActivity(new Intent(this, AboutUsDetailActivity.class));
    }

    public void openChangePassword() {
        startActivity(new Intent(this, ChangePasswordDetailActivity.class));
    }

    public void openHelp() {
        startActivity(new Intent(this, HelpDetailActivity.class));
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // -1 is Activity.RESULT_OK. A successful result for request code 1 finishes this activity
        // as well.
        if (i == 1 && i2 == -1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logError("Leak", "onCreate SecurityList");
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView, which
        // setupLayout calls next.
        requestWindowFeature(1);
        if (this.navigator == null) {
            // Created before setupLayout, which can call onItemSelected.
            this.navigator = new LogoutController(this);
        }
        setupLayout();
        this.tabVisibility = FeatureFlags.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.autoLockHelper.resetUi();
        if (this.navigator != null) {
            this.navigator.unregisterListeners();
            this.navigator = null;
        }
        this.dialog = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Three states: 1 consumes the key, 0 returns false, and -1 passes the event to the
        // superclass.
        int keyHandled;
        int backstackLevel = getSupportFragmentManager().getBackStackEntryCount();
        AppLogger.logInfo("Notification", "fragment count =" + backstackLevel);
        switch (keyCode) {
            // Key code 4 is KEYCODE_BACK. At a nested fragment level, Back is consumed. At level 0
            // it returns false, and it first shows the exit dialog if the back stack is empty.
            case 4:
                if (getFragmentLevel() != 0) {
                    keyHandled = 1;
                    break;
                }
                keyHandled = 0;
                if (backstackLevel == 0) {
                    this.navigator.showExitDialog();
                    break;
                }
                break;
            // Key code 82 is KEYCODE_MENU. A long press is consumed and a short press goes to the
            // superclass.
            case 82:
                if (!keyEvent.isLongPress()) {
                    keyHandled = -1;
                    break;
                }
                keyHandled = 1;
                break;
            default:
                keyHandled = -1;
                break;
        }
        return keyHandled == -1 ? super.onKeyDown(keyCode, keyEvent) : keyHandled == 1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.autoLockHelper.resetState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.autoLockHelper.onHidden();
        // Rows are refreshed on every resume, so changes made in a detail activity show on return.
        refreshFragmentItems();
        if (this.autoLockHelper != null) {
            BadgeController badgeController = BadgeController.getInstance();
            // The badge controller is handed this activity's autoLockHelper before it refreshes.
            badgeController.setHome(this.autoLockHelper);
            badgeController.refreshBadges();
        }
    }

    /**
     * Any touch or key restarts the auto-lock countdown through Main.rescheduleAutolock.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Runs on every touch or key so the auto-lock countdown restarts.
        Main.rescheduleAutolock(this);
        AppLogger.logInfo("autolock", "User interaction to " + toString());
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
        }
    }
}
