/*
 * Keeps the catalog of server-recommended apps in the TAAppCatalog table and drives uninstall
 * remediation. Server replies arrive through handle as events 70, 77 and 1004. They insert apps or
 * mark them for deletion, rebuild the in-memory lists with refreshAppLists, tell the UI through
 * chain 14, and arm or cancel a daily alarm. Most columns go through DataEncryptor and rows are
 * found by encrypting the package name again, while isInstalled and isToBeDeleted stay plain text
 * so SQL can filter on them. Remediation loads installed apps marked for deletion into
 * pendingQueue and prompts their uninstalls one at a time, as updateAppInstallState reports each
 * removal.
 */
package com.melbetia.access.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.AlarmScheduler;
import com.melbetia.access.android.database.AppDatabase;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.dataencryption.DataEncryptor;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.notification.AlertNotifier;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.notification.NotificationInfo;
import com.melbetia.access.android.receiver.MarbleManagedAppsRemediationAlarmReceiver;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;
import com.melbetia.access.android.utils.ListQueue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCatalogManager implements EventHandler {

    private static AppCatalogManager instance;
    private String logTag = AppCatalogManager.class.getName();
    /**
     * Set on the first getInstance call. Every query and update in this class goes through it, so
     * it must be set before any of them runs.
     */
    private static AppDatabase database;
    public enum AppListType {
        partiallyInstalledAppList, remediationUninstallAppList, emptyAppList, installedAppList
    }
    /**
     * Category chosen by the last refreshAppLists run; getListType returns it.
     */
    private AppListType listType;
    /**
     * Package names awaiting uninstall in remediation order; the head is the package currently
     * being prompted. unregisterListener sets it to null.
     */
    ListQueue pendingQueue = new ListQueue();
    /**
     * Rebuilt by refreshAppLists as not-installed apps, then apps to uninstall, then installed
     * apps. The three lists below are cleared and nulled after each rebuild.
     */
    ArrayList allApps;
    ArrayList notInstalledApps;
    ArrayList installedApps;
    ArrayList appsToUninstall;
    /**
     * True while a remediation pass is waiting on uninstalls, so updateAppInstallState only
     * advances the queue during remediation.
     */
    boolean remediationPending = false;
    /**
     * Chain 3, to which the single instance is added as a handler.
     */
    private static HandlerChain notificationHandle;

    private AppCatalogManager() {
    }
    /**
     * Builds a header row for a list display that carries the given text and no app data.
     */
    public static AppInfo createEntry(String appPackage) {
        AppInfo app = new AppInfo();
        app.header = true;
        app.headerText = appPackage;
        return app;
    }
    /**
     * Creates and wires the single instance under the class lock. instance is assigned before
     * registerListener runs, because that method adds the instance field to the chain.
     */
    public static AppCatalogManager getInstance() {
        synchronized (AppCatalogManager.class) {
            if (instance == null) {
                instance = new AppCatalogManager();
                instance.registerListener();
                database = AppDatabase.getInstance();
            }
        }
        return instance;
    }
    /**
     * Updates the row whose stored package equals the freshly encrypted name, which matches only
     * if encryptToHex gives the same hex for the same input. Installed apps get their current size
     * and version; otherwise both become blank strings, which queryApps never parses because it
     * reads size only for installed rows. Returns the number of rows updated.
     */
    private long saveAppRecord(String appPackage, boolean status) {
        ContentValues values = new ContentValues();
        values.put("appPackage", DataEncryptor.getInstance().encryptToHex(appPackage));
        values.put("isInstalled", Boolean.toString(status));
        if(status)
        {
            com.melbetia.access.android.malware.AppInfo info = new com.melbetia.access.android.malware.AppInfo(appPackage);
            String size = Long.toString(info.getSize());
            String version = info.getVersionName();
            values.put("appSize", DataEncryptor.getInstance().encryptToHex(size));
            values.put("appVersion", DataEncryptor.getInstance().encryptToHex(version));
        }
        else
        {
            values.put("appSize", "");
            values.put("appVersion", "");
        }
        long state = database.update("TAAppCatalog", values, "appPackage ='" + DataEncryptor.getInstance().encryptToHex(appPackage) + "'", null);
        return state;
    }
    /**
     * Advances remediation after an uninstall: only a package matching the queue head is removed,
     * and then the new head is prompted. The emptiness check runs before the removal. So with
     * queue [a], uninstalling a removes it and prompts nothing, and the pending reset, list
     * refresh and alarm cancel happen on a later call when the queue is already empty.
     */
    private void processPending(String appPackage) {

        if(pendingQueue != null && pendingQueue.size() <= 0) {

            remediationPending = false;
            refreshAppLists();
            AlarmScheduler.cancelAlarm(86400000L, MarbleManagedAppsRemediationAlarmReceiver.class);
        }
        else {
            String entry = (String) pendingQueue.peek();

            if (appPackage.equals(entry)) {
                pendingQueue.remove(entry);
                showPendingRemediation();
            }
        }
    }
    /**
     * True if at least one row holds the encrypted package name.
     */
    private static boolean isInCatalog(String appPackage) {
        String[] columns = {"serverStatus"};
        boolean hasRecord = false;
        hasRecord = false;
        Cursor cursor = database.rawQuery("select appPackage from TAAppCatalog where appPackage ='"
                + DataEncryptor.getInstance().encryptToHex(appPackage) + "'", null);
        if (cursor != null && cursor.moveToFirst()) {
            hasRecord = true;
        }
        if (cursor != null) cursor.close();
        return hasRecord;
    }
    /**
     * Appends the installed apps marked for deletion to the queue, in the order the query returns
     * them.
     */
    final void loadPendingApps() {

        ArrayList packageNames = null;

        packageNames = queryAppPackages(true, true);

        pendingQueue.addAll(packageNames);
    }
    /**
     * Event 71 on chain 14, carrying an Operation with a null result, tells the UI to reload the
     * lists.
     */
    private void notifyAppsChanged()
    {
        Operation operation = new Operation();
        operation.setResult(null);
        Main.postToChain(71, operation, 14);
    }
    /**
     * Prompts the uninstall of the head without removing it; processPending removes it once the
     * uninstall is reported.
     */
    final void showPendingRemediation() {
        if(pendingQueue != null && pendingQueue.size() > 0) {
            String appPackage = (String)pendingQueue.peek();
            UiUtils.uninstallPackage(appPackage);
        }
    }
    /**
     * Cancels the 24-hour remediation alarm (86400000 ms); it schedules nothing.
     */
    private void scheduleRemediation(){
        AlarmScheduler.cancelAlarm(86400000L, MarbleManagedAppsRemediationAlarmReceiver.class);
    }
    /**
     * Returns 2 for events 70, 77 and 1004 whatever the outcome, including parse failures and
     * server errors, and -1 for any other event. data must be an Operation, and progress 1 means
     * the server call succeeded.
     */
    @Override
    public int handle(int eventId, Object data) {
        int errorCode = -1;

        Operation operation = null;
        switch (eventId) {

            case 70: // fetch recommended app list
                AppLogger.logInfo(logTag, "FETCH_RECOMMENDED_APP_LIST eventNotify");
                operation = (Operation) data;
                // On success the revoked flag is cleared. The reply is XML whose apps element
                // holds two Base64 strings, each decoding to a UTF-8 JSON array of app objects,
                // and an empty or missing string skips that half. An exception skips the refresh,
                // the UI update, the notification and the alarm cancel.
                if (operation.getProgress() == 1) { // Check for errors from server
                    PolicyStore.setRecommendedAppsAccessRevoked(false);
                    String recommendedAppsListXml = (String) operation.getResult();
                    String appsListXml = CustomXMLParser.getInstance().getElementContent(recommendedAppsListXml, "apps");
                    String appsToInstallBase64 = CustomXMLParser.getInstance().getElementContent(appsListXml, "apps_to_install");
                    String appsToDeleteBase64 = CustomXMLParser.getInstance().getElementContent(appsListXml, "apps_to_delete");
                    try {
                        if (appsToInstallBase64 != null && appsToInstallBase64.equals("") == false) {
                            byte[] valueDecoded = Base64.decode(appsToInstallBase64, Base64.DEFAULT);
                            String jsonAppListString = new String(valueDecoded, "UTF-8");
                            JSONArray jsonAppList = new JSONArray(jsonAppListString);
                            insertApps(jsonAppList);
                        }
                        if (appsToDeleteBase64 != null && appsToDeleteBase64.equals("") == false) {
                            byte[] valueDecoded = Base64.decode(appsToDeleteBase64, Base64.DEFAULT);
                            String jsonAppListString = new String(valueDecoded, "UTF-8");
                            JSONArray jsonAppList = new JSONArray(jsonAppListString);
                            markAppsForDeletion(jsonAppList);
                        }
                        refreshAppLists();
                        //now notify the UI to update the list.
                        notifyAppsChanged();
                        notifyEvent(1003, 0);

                        scheduleRemediation();
                        errorCode = 2;
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = 2;
                    }
                } else {
                    String errorMessage = operation.getMessage();
                    AppLogger.logError(logTag, "Server error=" + errorMessage);
                    errorCode = 2;
                }
                break;
            case 77: // fetch the revocation reason
                operation = (Operation) data;
                String vpnRevocationReason="";
                if (operation.getProgress() == 1) { // Check for errors from server
                    AppLogger.logError(logTag, "successful operation GET_REVOKE_REASON ");
                    String revocationReasonXml = (String) operation.getResult();
                    String reasonsBase64 = CustomXMLParser.getInstance().getElementContent(revocationReasonXml, "reasons");

                    try {
                        if (reasonsBase64 != null && reasonsBase64.equals("") == false) {
                            byte[] valueDecoded = Base64.decode(reasonsBase64, Base64.DEFAULT);
                            String jsonReasonsListString = new String(valueDecoded, "UTF-8");
                            // Turns the decoded JSON array of strings into lines. Example:
                            // ["Rooted","Old OS"] becomes Rooted and Old OS on two lines. A comma
                            // inside a reason also becomes a line break.
                            vpnRevocationReason = jsonReasonsListString.replace("[", "").replace("]","").replace("\"","").replace(",","\n");
                            AppLogger.logDebug(logTag, "Open vpn revocation reason = " + vpnRevocationReason);
                            PolicyStore.setVpnRevocationReason(vpnRevocationReason);
                            Main.postToChain(1005, vpnRevocationReason, 1002);
                            // The daily remediation alarm is armed only when a non-empty reason
                            // was received.
                            scheduleRemediationAlarm();
                            errorCode = 2;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = 2;
                    }
                    errorCode = 2;

                } else {
                    String errorMessage = operation.getMessage();
                    AppLogger.logError(logTag, "Server error=" + errorMessage);
                    errorCode = 2;
                }

                break;
            case 1004: // fetch the app list after access was revoked
                AppLogger.logInfo(logTag, "FETCH_RECOMMENDED_APP_LIST eventNotify");
                operation = (Operation) data;
                if (operation.getProgress() == 1) { // Check for errors from server
                    // Only apps_to_delete is read here, and the revoked flag is set so that
                    // refreshAppLists reports remediation. Afterwards operation 77 is sent on this
                    // thread, and its reply arrives later as event 77.
                    PolicyStore.setRecommendedAppsAccessRevoked(true);
                    AppLogger.logError(logTag, "successful operation fetch app list ");
                    String recommendedAppsListXml = (String) operation.getResult();
                    String appsListXml = CustomXMLParser.getInstance().getElementContent(recommendedAppsListXml, "apps");
                    String appsToDeleteBase64 = CustomXMLParser.getInstance().getElementContent(appsListXml, "apps_to_delete");
                    try {
                        if (appsToDeleteBase64 != null && appsToDeleteBase64.equals("") == false) {
                            byte[] valueDecoded = Base64.decode(appsToDeleteBase64, Base64.DEFAULT);
                            String jsonAppListString = new String(valueDecoded, "UTF-8");
                            JSONArray jsonAppList = new JSONArray(jsonAppListString);
                            markAppsForDeletion(jsonAppList);
                        }
                        refreshAppLists();
                        //now notify the UI to update the list.
                        notifyAppsChanged();
                       //now fetch the revocation reason from server.
                        ServerCommunicator.getInstance().sendOperationNow(77, null);
                        errorCode = 2;
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = 2;
                    }
                } else {
                    String errorMessage = operation.getMessage();
                    AppLogger.logError(logTag, "Server error=" + errorMessage);
                    errorCode = 2;
                }
                break;
            default:
                break;
        }
        return errorCode;
    }

    //get both installed and uninstalled apps (flag) convert to AppInfo form and return

    public ArrayList queryApps(boolean installed, boolean toBeDeleted){

        // Chooses rows by the plain-text flags: installed and marked (true, true), installed and
        // not marked (true, false), or not installed and not marked, where toBeDeleted is ignored
        // if installed is false.
        String[] columns = {"appPackage"
                , "appName"
                , "appSize"
                , "appVersion"
                , "appSourceType"
                , "appUrl"
                , "isBlacklisted"
                , "isWhitelisted"
                , "isCompatible"
                , "isInstalled"
                , "isUpdateAvailable"
                , "description"
                ,"appHash"
                ,"appLogo"
                ,"isToBeDeleted"};
        String query;
        if(installed == true)
        {
            if(toBeDeleted == true) {
                query = "isInstalled" + "='" + Boolean.toString(true) + "'";
                query = query + " AND " + "isToBeDeleted" + "='" + Boolean.toString(true) + "'";
            }
            else
            {
                query = "isInstalled" + "='" + Boolean.toString(true) + "'";
                query = query + " AND " + "isToBeDeleted" + "!='" + Boolean.toString(true) + "'";
            }
        }
        else {
            query = "isInstalled" + "!='" + Boolean.toString(true) + "'";
            query = query + " AND " + "isToBeDeleted" + "!='" + Boolean.toString(true) + "'";
        }
        Cursor cursor = database.query(true, "TAAppCatalog", columns, query, null,
                null, null, null, null);
        ArrayList apps = new ArrayList();
        try {
        if (cursor != null && cursor.moveToFirst()) {
            AppInfo app = null;
            int count = cursor.getCount();
            do {
                app = new AppInfo();
                String appPackage = cursor.getString(cursor.getColumnIndex("appPackage"));
                app.packageName = DataEncryptor.getInstance().decryptFromHex(appPackage);
                String appName = cursor.getString(cursor.getColumnIndex("appName"));
                app.name = DataEncryptor.getInstance().decryptFromHex(appName);
                String appSourceType = cursor.getString(cursor.getColumnIndex("appSourceType"));
                app.sourceType = DataEncryptor.getInstance().decryptFromHex(appSourceType);
                String appUrl = cursor.getString(cursor.getColumnIndex("appUrl"));
                app.url = DataEncryptor.getInstance().decryptFromHex(appUrl);
                String isAppInstalled = cursor.getString(cursor.getColumnIndex("isInstalled"));
                app.installed = Boolean.parseBoolean(isAppInstalled);
                // Only installed rows carry uninstallable, size, version and, for a source type
                // equal to the localized third_party string ignoring case, a logo. An installed
                // row whose decrypted size is not a number makes Long.parseLong throw out of this
                // method.
                if(app.installed) {
                    String isToBeDeleted = cursor.getString(cursor.getColumnIndex("isToBeDeleted"));
                    app.uninstallable = Boolean.parseBoolean(isToBeDeleted);
                    String size = cursor.getString(cursor.getColumnIndex("appSize"));
                    app.size = Long.parseLong(DataEncryptor.getInstance().decryptFromHex(size));
                    String version = cursor.getString(cursor.getColumnIndex("appVersion"));
                    app.version = DataEncryptor.getInstance().decryptFromHex(version);
                    if(app.sourceType.equalsIgnoreCase(Main.context.getString(R.string.third_party))) {
                        byte[] encLogo = cursor.getBlob(cursor.getColumnIndex("appLogo"));
                        app.logo = DataEncryptor.getInstance().decryptWithMasterKey(encLogo);
                    }
                }
                // These flags are stored encrypted, unlike isInstalled and isToBeDeleted, so they
                // are decrypted before parsing; any text other than true parses as false.
                String isBlacklisted = cursor.getString(cursor.getColumnIndex("isBlacklisted"));
                app.blacklisted = Boolean.parseBoolean(DataEncryptor.getInstance().decryptFromHex(isBlacklisted));
                String isWhitelisted = cursor.getString(cursor.getColumnIndex("isWhitelisted"));
                app.whitelisted = Boolean.parseBoolean(DataEncryptor.getInstance().decryptFromHex(isWhitelisted));
                String isCompatible = cursor.getString(cursor.getColumnIndex("isCompatible"));
                app.compatible = Boolean.parseBoolean(DataEncryptor.getInstance().decryptFromHex(isCompatible));
                String isUpdateAvailable = cursor.getString(cursor.getColumnIndex("isUpdateAvailable"));
                app.updateAvailable = Boolean.parseBoolean(DataEncryptor.getInstance().decryptFromHex(isUpdateAvailable));
                String desc = cursor.getString(cursor.getColumnIndex("description"));
                app.description = DataEncryptor.getInstance().decryptFromHex(desc);
                String hash = cursor.getString(cursor.getColumnIndex("appHash"));
                app.hash = DataEncryptor.getInstance().decryptFromHex(hash);
                apps.add(app);
            }while(cursor.moveToNext());
            cursor.close();
        }
        } finally {
            // Closes the cursor on every path, including an exception thrown while reading a row.
            if (cursor != null) cursor.close();
        }
        return apps;
    }

    /**
     * Shows a notification for the event id, with the type boxed as an Integer.
     */
    public void notifyEvent(int eventId, int type) {
        AlertNotifier instance = AlertNotifier.getInstance();
        NotificationInfo info = new NotificationInfo(eventId, Integer.valueOf(type));
        instance.show(info);
    }

    /**
     * Ignores packages that are not in the catalog. For a catalog app it rewrites size and
     * version, rebuilds the lists and tells the UI, and during remediation it moves the queue on
     * when the app has been removed.
     */
    public void updateAppInstallState(String appPackage, boolean status)
    {
        boolean found = isInCatalog(appPackage);

        if(found == true) {
            saveAppRecord(appPackage, status);
            refreshAppLists();
            notifyAppsChanged();
            if(status == false && remediationPending == true) processPending(appPackage);
        }
    }

    /**
     * Writes one row per JSON object with database.replace, taking installed state, size and
     * version from the device rather than from the server; missing JSON fields become empty
     * strings through optString. state starts at 1 and keeps the minimum result, so any replace
     * that returns -1 makes the result false. An item that throws is skipped without changing
     * state, and an empty array returns true.
     */
    public boolean insertApps(JSONArray apps) {
        boolean status = false;
        long state = 1;

        for(int i = 0; i < apps.length(); i++)
        {
            try {
                ContentValues values = new ContentValues();
                JSONObject appInfo = (JSONObject)apps.getJSONObject(i);
                String appName = appInfo.optString("app_name");
                String appPackageName = appInfo.optString("app_package_name");
                String appSourceType = appInfo.optString("app_source_type");
                String appDownloadUrl = appInfo.optString("app_download_url");
                values.put("appName", DataEncryptor.getInstance().encryptToHex(appName));
                values.put("appPackage", DataEncryptor.getInstance().encryptToHex(appPackageName));
                values.put("appSourceType", DataEncryptor.getInstance().encryptToHex(appSourceType));
                values.put("appUrl", DataEncryptor.getInstance().encryptToHex(appDownloadUrl));
                boolean isAppInstalled = com.melbetia.access.android.malware.AppInfo.isInstalled(appPackageName);
                values.put("isInstalled", Boolean.toString(isAppInstalled));
                if(isAppInstalled) {
                    com.melbetia.access.android.malware.AppInfo info = new com.melbetia.access.android.malware.AppInfo(appPackageName);
                    String size = Long.toString(info.getSize());
                    String version = info.getVersionName();
                    values.put("appSize", DataEncryptor.getInstance().encryptToHex(size));
                    values.put("appVersion", DataEncryptor.getInstance().encryptToHex(version));
                }
                // Third-party apps get an empty hash (text, as queryApps reads it) and an empty logo
                // blob so queryApps has something to decrypt.
                if(appSourceType.equalsIgnoreCase(Main.context.getString(R.string.third_party))) {
                    byte[] hash = "".getBytes();
                    values.put("appHash", DataEncryptor.getInstance().encryptToHex(new String(hash)));
                    byte[] logo = "".getBytes();
                    values.put("appLogo", DataEncryptor.getInstance().encryptBytes(logo));
                }
                // Every inserted app starts not blacklisted, whitelisted, compatible, without an
                // update and with an empty description.
                values.put("isBlacklisted", DataEncryptor.getInstance().encryptToHex(Boolean.toString(false)));
                values.put("isWhitelisted", DataEncryptor.getInstance().encryptToHex(Boolean.toString(true)));
                values.put("isCompatible", DataEncryptor.getInstance().encryptToHex(Boolean.toString(true)));
                values.put("isUpdateAvailable", DataEncryptor.getInstance().encryptToHex(Boolean.toString(false)));
                values.put("description", DataEncryptor.getInstance().encryptToHex(""));
                state = Math.min(state, database.replace("TAAppCatalog", null, values));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        if(state > 0) status = true;
        return status;
    }
    /**
     * Uses the same filters as queryApps but returns only the decrypted package names, in query
     * order.
     */
    public ArrayList queryAppPackages(boolean installed, boolean toBeDeleted) {

        // Only the package column is requested
        String[] columns = new String[15];
        columns[0] = "appPackage";
        String query;
        if(installed == true)
        {
            if(toBeDeleted == true) {
                query = "isInstalled" + "='" + Boolean.toString(true) + "'";
                query = query + " AND " + "isToBeDeleted" + "='" + Boolean.toString(true) + "'";
            }
            else
            {
                query = "isInstalled" + "='" + Boolean.toString(true) + "'";
                query = query + " AND " + "isToBeDeleted" + "!='" + Boolean.toString(true) + "'";
            }
        }
        else
        {
            query = "isInstalled" + "!='" + Boolean.toString(true) + "'";
            query = query + " AND " + "isToBeDeleted" + "!='" + Boolean.toString(true) + "'";
        }
        Cursor resultSet = database.query(true, "TAAppCatalog", columns, query, null,
                null, null, null, null);
        ArrayList apps = new ArrayList();
        if (resultSet != null && resultSet.moveToFirst()) {
            do {
                String entry = new String();
                String appPackage = resultSet.getString(resultSet.getColumnIndex("appPackage"));
                apps.add(DataEncryptor.getInstance().decryptFromHex(appPackage));
            } while (resultSet.moveToNext());
            resultSet.close();
        }
        if (resultSet != null) resultSet.close();
        return apps;
    }

    /**
     * Asks the server for the recommended list on a background thread; the reply arrives as event
     * 70.
     */
    public void fetchAppList() {
        FetchAppListThread thread = new FetchAppListThread(this, "FetchAppList");
        thread.start();
    }
    /**
     * Sets the plain-text isToBeDeleted flag on the row for each package. update returns the
     * number of rows changed, so a package not in the catalog gives 0 and makes the result false.
     * An empty array returns true.
     */
    public boolean markAppsForDeletion(JSONArray apps)
    {
        boolean status = false;
        long state = 1;


        for(int i = 0; i < apps.length(); i++)
        {
            try {
                ContentValues values = new ContentValues();
                JSONObject appInfo = (JSONObject)apps.getJSONObject(i);
                String appPackageName = appInfo.optString("app_package_name");
                com.melbetia.access.android.malware.AppInfo.isInstalled(appPackageName);
                values.put("isToBeDeleted", "true");
                state = Math.min(state, database.update("TAAppCatalog", values, "appPackage ='" + DataEncryptor.getInstance().encryptToHex(appPackageName) + "'", null));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        if(state > 0) status = true;
        return status;
    }

    /**
     * Refreshes first, so the category reflects the table at the time of the call.
     */
    public AppListType getListType()
    {
        refreshAppLists();
        return listType;
    }

    /**
     * True when at least one installed app is marked for deletion.
     */
    public boolean hasAppsToUninstall()
    {
        boolean status = false;

        ArrayList appsToUninstall = queryApps(true, true);
        if(appsToUninstall != null && appsToUninstall.size() > 0)
        {
            status = true;
        }
        return status;
    }
    /**
     * Rebuilds allApps and picks listType, with later checks overriding earlier ones.
     * Not-installed apps give partiallyInstalledAppList, and apps to uninstall give
     * remediationUninstallAppList when access is revoked. A list made only of installed, unmarked
     * apps gives installedAppList, and no rows give emptyAppList. Example: 2 not installed, 0
     * marked and 3 installed give 5 entries and partiallyInstalledAppList.
     */
    public void refreshAppLists() {
        allApps = new ArrayList();
        notInstalledApps = queryApps(false, false);
        installedApps = queryApps(true, false);
        appsToUninstall= queryApps(true, true);

        if(notInstalledApps != null && notInstalledApps.size() > 0) {
            allApps.addAll(notInstalledApps);
            listType = AppListType.partiallyInstalledAppList;
        }
        if(appsToUninstall != null && appsToUninstall.size() > 0) {
            allApps.addAll(appsToUninstall);
            if(PolicyStore.isRecommendedAppsAccessRevoked())
            {
                listType = AppListType.remediationUninstallAppList;
            }
            else listType = AppListType.partiallyInstalledAppList;
        }

        if (installedApps != null && installedApps.size() > 0) {
            allApps.addAll(installedApps);
        }

        if(allApps != null && allApps.size() > 0) {
            // Equal sizes mean the other two lists added nothing.
            if (allApps != null && installedApps != null && (installedApps.size() == allApps.size())) {
                listType = AppListType.installedAppList;
            }
        }
        else {
            listType = AppListType.emptyAppList;
        }
        // The sub-lists are dropped after their contents are copied into allApps, so only allApps
        // and listType persist between calls.
        if(notInstalledApps != null) {
            notInstalledApps.clear();
            notInstalledApps = null;
        }
        if(installedApps != null) {
            installedApps.clear();
            installedApps = null;
        }
        if(appsToUninstall != null) {
            appsToUninstall.clear();
            appsToUninstall = null;
        }
    }


    /**
     * Adds the instance field rather than this to chain 3 with the value 1000, so instance must
     * already be assigned.
     */
    public void registerListener() {
        notificationHandle = ChainRegistry.getChain(3);
        notificationHandle.addHandler(instance, 1000);
    }

    /**
     * After this call, the next getInstance builds and registers a new manager, while this object
     * is left with a null queue and no pending remediation.
     */
    public void unregisterListener() {

        notificationHandle.removeHandler(instance);
        pendingQueue = null;
        instance = null;
        remediationPending = false;
    }



    /**
     * Asks the server on a background thread for the post-revocation list, which arrives as event
     * 1004.
     */
    public void  fetchAppsToUninstall()
    {
        FetchAppsToUninstallThread thread = new FetchAppsToUninstallThread(this, "FetchAppsToUninstall");
        thread.start();
    }

    /**
     * Cancels any daily alarm, then starts the check thread, which loads the queue and prompts the
     * first uninstall.
     */
    public void startRemediationCheck()
    {
        scheduleRemediation();
        RemediationCheckThread thread = new RemediationCheckThread(this);
        thread.start();
    }

    /**
     * Repeats every 86400000 ms, which is 24 hours.
     */
    public void scheduleRemediationAlarm()
    {
        long delay = 86400000L;
        AlarmScheduler.scheduleRepeating(delay, MarbleManagedAppsRemediationAlarmReceiver.class);
    }

    /**
     * Arms the daily alarm only when access has been revoked and at least one installed app is
     * still marked for deletion.
     */
    public void rescheduleIfNeeded()
    {
        if(PolicyStore.isRecommendedAppsAccessRevoked()) {
            if(hasAppsToUninstall()) {
                scheduleRemediationAlarm();
            }
        }
    }

    /**
     * Cancels the daily remediation alarm and leaves the queue and the pending flag as they are.
     */
    public void resetRemediation(){
        scheduleRemediation();
    }

}
