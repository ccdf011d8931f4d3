package com.melbetia.access.android.fragmenttest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.HomeController;
import com.melbetia.access.android.ui.BadgeController;
import com.melbetia.access.android.ui.HomeScreen;
import com.melbetia.access.android.ui.MarbleBaseFragmentActivity;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Security centre, the home screen. Its list has five rows: status "1", OS "2", VPN "3", apps "4"
 * and recommended apps "5". The status row sums up the others and opens nothing. On a tablet
 * whose layout contains fragment_detail, a row opens its detail in the side pane; otherwise each
 * row starts its own activity.
 */
public class SecurityListActivity extends MarbleBaseFragmentActivity implements BaseListFragment.Callbacks {
    /**
     * Static, so the detail screens can read it. Nothing sets it back to false.
     */
    public static boolean isTwoPane = false;
    public Handler handler = new SecurityListHandler(this);
    private HomeScreen homeScreen;
    private HomeController controller;

    /**
     * Same rules as SettingListActivity: two-pane needs a tablet and fragment_detail, and then
     * the OS detail ("2", position 1) is opened at once so the side pane is never empty.
     */
    final void setupLayout() {
        if (UiUtils.isTablet(this)) {
            setContentView(R.layout.activity_security_list);
            if (findViewById(R.id.fragment_detail) != null) {
                isTwoPane = true;
                getListFragment().setActivateOnItemClick(true);
            }
        } else {
            setContentView(R.layout.activity_security_list_singlepane);
        }
        this.homeScreen = new HomeScreen(this, 1);
        getListFragment().setTwoPane(isTwoPane);
        if (isTwoPane) {
            onItemSelected("2");
            BaseListFragment.choiceMode = 1;
        }
    }

    private SecurityListFragment getListFragment() {
        return (SecurityListFragment) getSupportFragmentManager().findFragmentById(R.id.security_list);
    }

    /**
     * Every detail gets the same extras and reads only its own: the pane mode, the row id (VPN)
     * and the package whose scan page is shown (apps), which is this app's own.
     */
    private void showDetail(Fragment fragment, String id) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("twoPane", isTwoPane);
        arguments.putString("item_id", id);
        arguments.putString("appPackageName", getPackageName());
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, fragment).commit();
    }

    private void openDetail(Class<?> activityClass, String id) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("item_id", id);
        intent.putExtra("appPackageName", getPackageName());
        startActivity(intent);
    }

    /**
     * The id is parsed with Integer.parseInt. In two-pane mode the back stack is popped to the
     * list first, then the detail pane is replaced.
     */
    @Override
    public void onItemSelected(String id) {
        if (isTwoPane) {
            getSupportFragmentManager().popBackStack("list", 1);
            switch (Integer.parseInt(id)) {
                case 2:
                    showDetail(new OSDetailFragment(), id);
                    return;
                case 3:
                    showDetail(new VPNDetailFragment(), id);
                    return;
                case 4:
                    showDetail(new ApplicationInfoWebviewDetailFragment(), id);
                    return;
                case 5:
                    showDetail(new AppManagerFragment(), id);
                    return;
                default:
                    return;
            }
        } else {
            switch (Integer.parseInt(id)) {
                case 2:
                    openDetail(OSDetailActivity.class, id);
                    return;
                case 3:
                    openDetail(VPNDetailActivity.class, id);
                    return;
                case 4:
                    openDetail(ApplicationInfoWebviewDetailActivity.class, id);
                    return;
                case 5:
                    openDetail(AppManagerActivity.class, id);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Recomputes the rows; must run on the UI thread (see sendUpdateMessage).
     */
    public void refreshList() {
        SecurityListFragment fragment = getListFragment();
        if (fragment != null) {
            fragment.hideKeyboard();
        }
    }

    /**
     * Queues message 100, so the rows are recomputed on the UI thread.
     */
    public void sendUpdateMessage() {
        Message message = Message.obtain(handler, 0);
        message.what = 100;
        message.sendToTarget();
    }

    public void refreshListSelection(int position) {
        BaseListFragment.choiceMode = position;
        refreshList();
    }

    public void closeScreen() {
        finish();
    }

    public void openBrowser() {
        this.homeScreen.openBrowser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupLayout();
        // Created after the layout, because it may refresh the list at once.
        this.controller = new HomeController(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.homeScreen.resetUi();
        this.controller.unregisterListeners();
    }

    /**
     * Back with nothing on the back stack asks whether to exit instead of leaving the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            this.controller.showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.homeScreen.resetState();
    }

    /**
     * Rows are recomputed on every resume, so changes made in a detail activity show up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
        BadgeController badgeController = BadgeController.getInstance();
        badgeController.setHome(this.homeScreen);
        badgeController.refreshBadges();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Main.rescheduleAutolock(this);
        AppLogger.logInfo("autolock", "User interaction to " + toString());
    }
}
