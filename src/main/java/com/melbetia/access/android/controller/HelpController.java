/*
 * Controls the help screen and reports the installed app's version. The OK button or notification
 * 42 on chain 8 closes the hosting activity. The constructor registers on chain 8 and then reads
 * package info once; the two version getters read from that stored info. unregister removes the
 * object from chain 8 again.
 */
package com.melbetia.access.android.controller;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;

public class HelpController implements View.OnClickListener, EventHandler
{

    private Activity activity;
    private HandlerChain notificationHandle;
    private String versionCode;
    private String versionName;
    private PackageInfo packageInfo;

    public HelpController(Activity activity)
    {
        this.activity = activity;
        this.register();

        try
        {
            // If the lookup throws NameNotFoundException, the stack trace is printed and
            // packageInfo stays null, and the getters below read from that field.
            this.packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public int handle(int notification, Object args)
    {
        // Handled notification 42 returns -1, and any other notification returns 3.
        int valid = -1;
        switch (notification)
        {
        case 42:

            this.activity.finish();
            break;

        default:
            valid = 3;
            break;
        }
        return valid;
    }

    public void unregister()
    {
        ChainRegistry.getChain(8).removeHandler(this);
    }

    public String getVersionName()
    {
        this.versionName = this.packageInfo.versionName;
        return this.versionName;
    }

    public String getVersionCode()
    {
        // PackageInfo.versionCode is an int, turned into its decimal text; for example, 12 becomes
        // "12".
        this.versionCode = String.valueOf(this.packageInfo.versionCode);
        return this.versionCode;
    }

    public void register()
    {
        // The chain reference is kept in notificationHandle, but unregister looks chain 8 up again
        // by number.
        this.notificationHandle = ChainRegistry.getChain(8);
        this.notificationHandle.addHandler(this, 1000);
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();

        switch (viewId)
        {
        case R.id.btn_Ok:
            this.activity.finish();
            break;
        default:
            break;
        }
    }

}
