/*
 * Singleton that starts and stops optional features by number and tracks which are running.
 * startEnabledFeatures walks the table from Features and starts each enabled feature whose flag is
 * not yet set. startFeature and stopFeature dispatch to the malware, location or app-catalog
 * manager and then set or clear that feature's flag. A feature's state is 1 while its switch runs
 * and returns to -1 afterwards.
 */
package com.melbetia.access.android;

import com.melbetia.access.android.geolocation.LocationScheduler;
import com.melbetia.access.android.malware.MalwareManager;
import com.melbetia.access.android.model.AppCatalogManager;

public class FeatureRegistry {

    private boolean[] flags = null;
    private int[] states = null;
    private boolean ready = false;

    private static FeatureRegistry instance = null;

    /**
     * Sizes both arrays from Features.getFeatureCount, so with the current table feature numbers 0
     * to 2 fit. Every state starts at -1 and every flag starts false.
     */
    private FeatureRegistry()
    {
        int featureCount = Features.getFeatureCount();

        flags = new boolean[featureCount];
        states = new int[featureCount];

        for(int index = 0; index < featureCount; index++)
        { states[index] = -1; }
        clearFlags();
    }

    public static FeatureRegistry getInstance()
    {
        if(instance == null){
            instance = new FeatureRegistry();
        }
        return instance;
    }

    /**
     * Out-of-range feature numbers are caught and ignored, so starting or stopping such a feature
     * still runs its switch case.
     */
    private void setState(int featureNumber, int state)
    {
        try {
            states[featureNumber] = state;
        }
        catch (java.lang.ArrayIndexOutOfBoundsException e)
        {

        }
    }

    /**
     * Returns true for every feature, so only the enabled table and the running flags decide what
     * starts.
     */
    private boolean isFeatureAllowed(int featureNumber)
    {
        boolean status = true;
        return status;
    }

    private boolean[] getDefaultFlags() { return Features.getFeatureEnabled(); }

    /**
     * Numbers at or beyond the array length are ignored. With three slots, feature 3 (app list)
     * runs its case but its flag is never stored.
     */
    public void setFlag(int featureNumber, boolean value)
    {
        if(featureNumber < flags.length)
            flags[featureNumber] = value;
    }

    public boolean isFlagSet(int featureNumber)
    {
        boolean isSet = false;
        if(featureNumber < flags.length)
            isSet = flags[featureNumber];
        return isSet;
    }

    public void clearFlags()
    {
        if(flags != null)
        {
            for(int index = 0; index < flags.length; index++)
            {
                flags[index] = false;
            }
        }
    }

    public void startFeature(int featureNumber)
    {
        setState(featureNumber, 1);
        // 1: malware scan, 2: geo location service, 3: app list
        switch(featureNumber)
        {
            case 1:

                MalwareManager.getInstance().refreshApps();
                break;
            case 2:
                LocationScheduler.getInstance().enable();
                break;
            case 3:
                AppCatalogManager.getInstance().rescheduleIfNeeded();
                break;
            default: break;
        }

        setFlag(featureNumber, true);
        setState(featureNumber, -1);
    }

    /**
     * The local array is the enabled table, while isFlagSet reads the running flags, and index 0
     * is skipped. Example with {false, true, true}: the first call starts features 1 and 2, and a
     * second call starts nothing because both flags are now set.
     */
    public void startEnabledFeatures()
    {
        boolean[] flags = getDefaultFlags();
        if(flags != null)
        {
            int length = flags.length;

            for(int index = 1; index < length; index++)
            {
                boolean allowed = isFeatureAllowed(index);
                boolean flagEnabled = flags[index];
                boolean flagSet = isFlagSet(index);

                if(flagEnabled && allowed && flagSet == false)
                {
                    startFeature(index);
                }
            }

        }
    }

    public void stopFeature(int featureNumber)
    {
        setState(featureNumber, 1);
        // 1: malware scan, 2: geo location service, 3: app list
        switch(featureNumber)
        {
            case 1:
                MalwareManager.getInstance().onStop();
                break;
            case 2:
                LocationScheduler.getInstance().disable();
                break;
            case 3:
                AppCatalogManager.getInstance().resetRemediation();
            default: break;
        }
        setFlag(featureNumber, false);
        setState(featureNumber, -1);
    }
}
