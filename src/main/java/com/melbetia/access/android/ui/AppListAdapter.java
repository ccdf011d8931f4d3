/*
 * Feeds an app list view with three name-sorted groups taken from the shared AppCatalogManager: to
 * install, to uninstall and installed. Each group is led by a header entry that is added only when
 * the group has entries. reload rebuilds the flat items list that getCount and getView both read,
 * and copies it into the ArrayAdapter's own storage. The constructor loads the titles before
 * reload because reload inserts the header entries built from them. getView draws each entry as a
 * header row, an installed app with an optional Uninstall button, or an app with an Install
 * button.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.model.AppInfo;
import com.melbetia.access.android.utils.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppListAdapter extends ArrayAdapter {

    Activity activity;

    private AppCatalogManager appManager;

    private ArrayList installedApps;
    private ArrayList appsToUninstall;
    private ArrayList appsToInstall;
    /**
     * Header and app entries in display order; reload rebuilds it, and getCount and getView read
     * this list rather than the ArrayAdapter storage.
     */
    public ArrayList items = null;

    private String toInstallTitle = null;
    private String toUninstallTitle = null;
    private String installedTitle = null;
    /**
     * Entries made from the three resource titles and placed ahead of each non-empty group.
     */
    private AppInfo toInstallHeader = null;
    private AppInfo toUninstallHeader = null;
    private AppInfo installedHeader = null;

    public AppListAdapter(Activity ctx, int resource) {
        super(ctx, resource);
        activity = ctx;
        appManager = AppCatalogManager.getInstance();
        loadTitles();
        reload();
    }

    /**
     * Has to run before reload, since reload inserts the header entries built here.
     */
    private void loadTitles() {
        toInstallTitle = activity.getResources().getString(R.string.app_toinstall_title);
        toUninstallTitle = activity.getResources().getString(R.string.app_touninstall_title);
        installedTitle = activity.getResources().getString(R.string.app_installed_title);
        toInstallHeader = AppCatalogManager.createEntry(toInstallTitle);
        toUninstallHeader = AppCatalogManager.createEntry(toUninstallTitle);
        installedHeader = AppCatalogManager.createEntry(installedTitle);
    }


    public void reload() {

        // collect all the AppStore apps which shud be shown in the list (including headers to display title for each group)
        appsToInstall = appManager.queryApps(false, false);
        sortList(appsToInstall);
        installedApps = appManager.queryApps(true, false);
        sortList(installedApps);
        appsToUninstall = appManager.queryApps(true, true);
        sortList(appsToUninstall);
        items = new ArrayList();
        // Groups go in a fixed order: to install, then to uninstall, then installed. A null or
        // empty group adds neither its header nor any rows.
        if (appsToInstall != null && appsToInstall.size() > 0) {
            items.add(toInstallHeader);
            items.addAll(appsToInstall);
        }
        if (appsToUninstall != null && appsToUninstall.size() > 0) {
            items.add(toUninstallHeader);
            items.addAll(appsToUninstall);
        }
        if (installedApps != null && installedApps.size() > 0) {
            items.add(installedHeader);
            items.addAll(installedApps);
        }

        // addAll has already copied the entries into items, so clearing the query lists afterwards
        // leaves items intact.
        appsToInstall.clear();
        appsToInstall = null;
        installedApps.clear();
        installedApps = null;
        appsToUninstall.clear();
        appsToUninstall = null;

        // Replaces the ArrayAdapter's own contents with the same entries so its storage matches
        // items.
        clear();
        addAll(items);
    }

    /**
     * Orders entries by name ignoring case. For example, "apple" sorts before "Banana" because 'A'
     * is compared with 'B'. A plain compareTo would put "Banana" first, since uppercase letters
     * sort before lowercase.
     */
    class AppNameComparator implements Comparator {

        public int compareByName(AppInfo app1, AppInfo app2) {
            return app1.name.compareToIgnoreCase(app2.name);
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByName((AppInfo) arg0, (AppInfo) arg1);
        }

    }

    public void sortList(ArrayList list) {

        // Null or empty lists are returned untouched.
        if (list == null || list.size() == 0) {
            return;
        }
        Collections.sort(list, new AppNameComparator());

    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Keeps a row's child views on the row's tag so recycled rows skip the findViewById lookups.
     */
    private class AppViewHolder {
        TextView nameView, sizeView, versionView, headerText;
        Button installButton;
        ImageView iconView;
        View headerItem, appItem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        AppViewHolder holder;
        // A row is inflated and given a holder only when there is no recycled view to reuse.
        if (vi == null) {
            vi = activity.getLayoutInflater().inflate(R.layout.app_manager_list_item, null);

            holder = new AppViewHolder();
            holder.iconView = (ImageView) vi.findViewById(R.id.app_icon);
            holder.nameView = (TextView) vi.findViewById(R.id.app_name);
            holder.sizeView = (TextView) vi.findViewById(R.id.app_size);
            holder.versionView = (TextView) vi.findViewById(R.id.app_version);
            holder.installButton = (Button) vi.findViewById(R.id.btn_install);
            holder.headerItem = (RelativeLayout) vi.findViewById(R.id.header_item);
            holder.headerText = (TextView) vi.findViewById(R.id.header_text);
            holder.appItem = (RelativeLayout) vi.findViewById(R.id.app_list_item);
            vi.setTag(holder);
        }

        holder = (AppViewHolder) vi.getTag();
        final AppInfo info = (AppInfo) items.get(position);
        holder.nameView.setText(info.name);

        // Rows are recycled, so each branch switches headerItem and appItem visibility. A row that
        // last showed a header can then show an app, and the reverse.
        if (info.header) {
            holder.headerItem.setVisibility(View.VISIBLE);
            holder.appItem.setVisibility(View.GONE);
            holder.sizeView.setVisibility(View.GONE);
            holder.versionView.setVisibility(View.GONE);
            holder.iconView.setImageDrawable(null);
            holder.installButton.setVisibility(View.GONE);
            holder.headerText.setVisibility(View.VISIBLE);
            holder.headerText.setText(info.headerText);
        } else if (info.installed) {
            holder.appItem.setVisibility(View.VISIBLE);
            holder.headerItem.setVisibility(View.GONE);
            String size = UiUtils.formatSize(info.size);
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(size);
            holder.versionView.setVisibility(View.VISIBLE);
            holder.versionView.setText("Version " + info.version);
            holder.headerText.setVisibility(View.GONE);
            Drawable appIcon = UiUtils.getAppIcon(info.packageName);
            holder.iconView.setImageDrawable(appIcon);
            // An installed app gets an Uninstall button only when uninstallable. Otherwise the
            // button is made INVISIBLE, which, unlike GONE, keeps its space in the layout.
            if (info.uninstallable) {
                holder.installButton.setVisibility(View.VISIBLE);
                holder.installButton.setText(R.string.str_uninstall);
                holder.installButton.setEnabled(true);
                holder.installButton.setTextColor(activity.getResources().getColor(R.color.button_text_color));
                holder.installButton.setBackgroundResource(R.drawable.button_default_style);
                holder.installButton.setOnClickListener(new AppUninstallClickListener(this, info));
            } else {
                holder.installButton.setVisibility(View.INVISIBLE);
                AppLogger.logInfo("LIST", "Position =" + position + " IsInstalled" + info.installed + " Package=" + info.packageName + " App icon=" + appIcon);
            }
        } else {
            // Entries neither header nor installed get an Install button wired to
            // ThirdPartyAppClickListener with this adapter and the entry.
            holder.appItem.setVisibility(View.VISIBLE);
            holder.headerItem.setVisibility(View.GONE);
            holder.sizeView.setText("");
            holder.versionView.setText("");
            holder.headerText.setVisibility(View.GONE);
            holder.iconView.setImageDrawable(null);
            AppLogger.logInfo("LIST", "Position =" + position + " IsInstalled" + info.installed + " Package=" + info.packageName);
            holder.installButton.setVisibility(View.VISIBLE);
            holder.installButton.setText(R.string.str_install);
            holder.installButton.setEnabled(true);
            holder.installButton.setTextColor(activity.getResources().getColor(R.color.button_text_color));
            holder.installButton.setBackgroundResource(R.drawable.button_default_style);
            holder.installButton.setOnClickListener(new ThirdPartyAppClickListener(this, info));
        }

        return vi;
    }

}
