package com.melbetia.access.android.oem;

/**
 * Passes each call straight to SecurityCheckStubs, so both checks always report false.
 */
public class SecurityCheckFacade {

    public static boolean isRootDetected(String context){
        return SecurityCheckStubs.isRootDetected(context);
    }

    public static boolean isEmulatorDetected(String context) {
        return SecurityCheckStubs.isEmulatorDetected(context);
    }
}
