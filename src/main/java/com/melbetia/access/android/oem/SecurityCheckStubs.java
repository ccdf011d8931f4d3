package com.melbetia.access.android.oem;

public class SecurityCheckStubs
{
    /**
     * Always returns false; the argument is never read.
     */
    public static boolean isRootDetected(String context) {
        boolean rooted = false;
        return rooted;
    }

    /**
     * Always returns false; the argument is never read.
     */
    public static boolean isEmulatorDetected(String context){
        boolean emulator = false;
        return emulator;

    }

}
