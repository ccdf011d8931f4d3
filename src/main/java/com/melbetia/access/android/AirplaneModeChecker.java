/*
 * Lazily created singleton that reports whether airplane mode is on by reading the airplane-mode
 * setting through the settings content resolver.
 */
package com.melbetia.access.android;

import android.content.Context;
import android.provider.Settings;

public class AirplaneModeChecker {
    private static int unusedValue                    = 17;
    private static AirplaneModeChecker instance = null;
    public static AirplaneModeChecker getInstance(){
        if(instance==null){
            instance=new AirplaneModeChecker();
        }
        return instance;
    }
    /**
     * Any nonzero setting value counts as on; a missing setting leaves the value at 0, which
     * returns false.
     */
    public boolean isAirplaneModeOn(Context context) {
        boolean isAirplaneMode = false;

        int amMode = 0;
        try {
            amMode = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
        }

        if(amMode != 0){
            isAirplaneMode = true;

        }

        return isAirplaneMode;
    }
}
