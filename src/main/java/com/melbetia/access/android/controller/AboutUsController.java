package com.melbetia.access.android.controller;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.ScrAboutUs;

/**
 * Controller of ScrAboutUs: OK and event 42 close the screen, and the version comes from the
 * package info. Shaped like HelpController.
 */
public class AboutUsController implements View.OnClickListener, EventHandler
{

    private ScrAboutUs activity;
    private HandlerChain notificationHandle;
    private PackageInfo packageInfo;

    public AboutUsController(ScrAboutUs activity)
    {
        this.activity = activity;
        this.register();

        try
        {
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
        return this.packageInfo.versionName;
    }

    public String getVersionCode()
    {
        return String.valueOf(this.packageInfo.versionCode);
    }

    public void register()
    {
        this.notificationHandle = ChainRegistry.getChain(8);
        this.notificationHandle.addHandler(this, 1000);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_Ok:
            this.activity.finish();
            break;
        default:
            break;
        }
    }

}
