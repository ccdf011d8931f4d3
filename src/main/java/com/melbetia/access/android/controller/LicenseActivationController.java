/*
 * Drives enterprise license activation for its screen. startKeyFetch starts a background thread
 * that sends operation 1002. handle receives notification 1002 with an Operation: when progress is
 * 1, it reads the Base64 enterprise_license_key element from the result XML, decodes it as UTF-8
 * and passes it to the activity; for other progress values, it shows an error dialog with this
 * object as listener. onIndexChanged acts on the dialog's negative button according to
 * pendingAction. The constructor registers on chains 3 and 1000.
 */
package com.melbetia.access.android.controller;

import android.content.DialogInterface;
import android.util.Base64;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.ScrEnterpriseLicenseActivation;
import com.melbetia.access.android.utils.CustomXMLParser;

import java.io.UnsupportedEncodingException;

public class LicenseActivationController implements EventHandler, OnIndexChangedListener
{
    private int pendingAction;
    private HandlerChain notificationHandle;
    private ScrEnterpriseLicenseActivation activity;

    public LicenseActivationController(ScrEnterpriseLicenseActivation activity)
    {
        this.activity = activity;
        this.register();
    }

    // :::::::::::::::::: Network Communication Controller callbacks ::::::::
    // :::::::::::::::::::::::::::::

    /**
     * This method redirects the call to the corresponding method to handle it.
     */
    @Override
    public int handle(int notification, Object args)
    {
        // Notifications 1001 and 1002 return 2, and all others return 3.
        int valid = 2;
        switch (notification)
        {
        case 1001:
            Integer sessionResult = (Integer) args;
            break;
        case 1002:
            Operation operation = (Operation) args;
            // Progress 1 takes the decode path; any other progress value goes to the error dialog.
            if (operation.getProgress() == 1)
            {
                String xml = (String) operation.getResult();
                // Base64.decode throws IllegalArgumentException if the element content is not
                // valid Base64.
                byte[] keyRawData = Base64.decode(
                    CustomXMLParser.getInstance().getElementContent(xml, "enterprise_license_key"), Base64.DEFAULT);
                String licenseKey = null;
                try
                {
                    // UTF-8 is always supported in Java, so the catch is not expected to run; if
                    // it did, licenseKey would stay null and null would reach activateLicense.
                    licenseKey = new String(keyRawData, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                this.activity.activateLicense(licenseKey);
            }
            else
            {
                // pendingAction is set before the dialog is shown, so onIndexChanged can read it
                // when a button is pressed.
                this.pendingAction = 1000;
                DialogManager.getInstance().showErrorDialog(this.activity, operation.getProgress(), operation, this);
            }
            break;

        default:
            valid = 3;
            break;
        }

        return valid;
    }

    public void register()
    {
        // Both registrations reuse notificationHandle, so afterwards it refers to chain 1000.
        this.notificationHandle = ChainRegistry.getChain(3);
        this.notificationHandle.addHandler(this, 1000);
        this.notificationHandle = ChainRegistry.getChain(1000);
        this.notificationHandle.addHandler(this, 1000);
    }

    /**
     * Removes this object from the notification handler list.
     */
    public void unregister()
    {
        this.notificationHandle = ChainRegistry.getChain(1000);
        this.notificationHandle.removeHandler(this);
    }

    // ::::::::::::::::: DialogManager callback :::::::::::::::::
    // ::::::::::::::::::::::::::::::::::::::::::
    // ::::::::::::::::::::::::::::::::::::::::::

    @Override
    public void onIndexChanged(int index)
    {
        switch (index)
        {
        case DialogInterface.BUTTON_NEGATIVE:
            // Only pendingAction 1 has an effect: the activity is finished, services are shut down
            // and notification 42 is posted to chain 8.
            switch (pendingAction)
            {
            case 1:
                this.activity.finish();
                Main.shutdownServices(this.activity);
                Main.postToChain(42, null, 8);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    public void startKeyFetch()
    {
        // Returns at once; the network call for operation 1002 runs on the new thread.
        LicenseKeyThread keyThread = new LicenseKeyThread(this);
        keyThread.start();
    }

}
