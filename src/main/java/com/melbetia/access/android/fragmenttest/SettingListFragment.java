/*
 * Shows the settings menu as a five-row list of account, about, change password, help and logout,
 * backed by a StatusListAdapter. onCreateView builds the rows and attaches the adapter to the
 * inherited listView. It then applies the pane style and calls hideKeyboard, which sets each row's
 * summary string and notifies the adapter. SettingListActivity calls setTwoPane during layout
 * setup and hideKeyboard on resume. selectItem lets the activity select and click a row from code.
 */
package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.StatusListAdapter;
import com.melbetia.access.android.ui.ListItem;
import com.melbetia.access.android.utils.AppLogger;

import java.util.ArrayList;

public class SettingListFragment extends BaseListFragment {
    private View rootView;
    private boolean twoPane;
    private ImageView iconView = null;
    private Button logoutButton = null;
    private int badgeCount = 0;
    private int extraCount = 0;
    private ArrayList items;
    /**
     * ListItem ids follow creation order, but the rows are added in a different order.
     */
    private ListItem accountItem, aboutItem, changePasswordItem, helpItem, logoutItem;

    /**
     * Two-pane mode uses list_background with no dividers. Single pane uses the screen background
     * and 2-pixel dividers, turns off focus, pressed and selected state, and sets a selector
     * colour. Reads listView, so the view must already exist.
     */
    private void applyPaneStyle() {
        AppLogger.logInfo("pane", "SettingListFragment onCreateView mTwoPane: " + this.twoPane);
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
        onLayoutChanged();
    }

    private void onLayoutChanged() {
    }

    /**
     * The list order is account, about, change password, help, logout, and hideKeyboard reads the
     * rows back by position 0..4. applyPaneStyle must follow super.onCreateView(...) because it reads
     * listView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logError("Leak", "onCreateView SecListFrag");
        // Ids 0..4 are given in creation order. The add order below swaps two rows, so about has
        // id 2 at position 1 and change password has id 1 at position 2.
        this.accountItem = new ListItem(0);
        this.changePasswordItem = new ListItem(1);
        this.aboutItem = new ListItem(2);
        this.helpItem = new ListItem(3);
        this.logoutItem = new ListItem(4);
        this.items = new ArrayList();
        this.items.add(this.accountItem);
        this.items.add(this.aboutItem);
        this.items.add(this.changePasswordItem);
        this.items.add(this.helpItem);
        this.items.add(this.logoutItem);
        if (PolicyStore.isMarbleMessengerEnabled()) {
            this.items.size();
        }
        // The adapter wraps this same list, so the summaries set later in hideKeyboard show once
        // notifyDataSetChanged runs.
        this.adapter = new StatusListAdapter(getActivity(), R.layout.fragment_list_item, this.items);
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.listView.setAdapter(this.adapter);
        applyPaneStyle();
        hideKeyboard();
        return this.rootView;
    }

    /**
     * Sets each row's summary text. Returns without work when items is null (after
     * onDestroyView()), when items is empty, or when getActivity() is null.
     */
    public void hideKeyboard() {
        if (this.items != null && this.items.size() != 0 && getActivity() != null) {
            // Both counters are reset to zero on every pass.
            this.badgeCount = 0;
            this.extraCount = 0;
            // Locals are read by position and shadow the fields. Position 1 is the about row and
            // position 2 the change-password row, matching the add order in onCreateView.
            ListItem accountItem = (ListItem) this.items.get(0);
            ListItem aboutItem = (ListItem) this.items.get(1);
            ListItem changePasswordItem = (ListItem) this.items.get(2);
            ListItem helpItem = (ListItem) this.items.get(3);
            ListItem logoutItem = (ListItem) this.items.get(4);
            if (PolicyStore.isMarbleMessengerEnabled()) {
                this.items.size();
            }
            if (changePasswordItem != null) {
                changePasswordItem.setSummary(getResources().getString(R.string.setting_changepwd));
            }
            if (logoutItem != null) {
                logoutItem.setSummary(getResources().getString(R.string.setting_logout));
            }
            if (helpItem != null) {
                helpItem.setSummary(getResources().getString(R.string.setting_help));
            }
            if (aboutItem != null) {
                aboutItem.setSummary(getResources().getString(R.string.setting_about));
            }
            if (accountItem != null) {
                accountItem.setSummary(getResources().getString(R.string.setting_Account));
            }
            if (this.adapter != null) {
                // Needed because the rows were changed in place; the list does not redraw them by
                // itself.
                this.adapter.notifyDataSetChanged();
            }
            onLayoutChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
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
        // Once items is cleared and nulled, hideKeyboard returns without work until the next
        // onCreateView.
        this.items.clear();
        this.items = null;
        this.rootView = null;
        this.logoutButton = null;
        this.accountItem = null;
        this.changePasswordItem = null;
        this.logoutItem = null;
    }

    /**
     * Called from SettingListActivity.setupLayout. Restyles listView at once, so the fragment's
     * view must already exist.
     */
    public void setTwoPane(boolean twoPane) {
        AppLogger.logInfo("pane", "SettingListFragment mTwoPane: " + twoPane);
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
