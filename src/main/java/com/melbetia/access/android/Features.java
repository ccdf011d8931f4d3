/*
 * Static feature table: index 0 is a blank, disabled slot and features 1 and 2 are enabled, giving
 * a count of three.
 */
package com.melbetia.access.android;

public class Features {
    private static boolean[] featureEnabled = {false, true, true};
    private static String[] featureNames = {"", "MALWARE_SCAN", "GEO_LOCATION_SERVICE"};
    public static boolean[] getFeatureEnabled()
    {
        return featureEnabled;
    }
    public static int getFeatureCount()
    {
        return featureNames.length;
    }
}
