/*
 * Both static methods ignore their config string and return false, and SecurityCheckFacade hands
 * that result straight to its callers.
 */
package com.melbetia.access.android.oem;

public class SecurityCheckStubs
{
    public static boolean addExchangeAccount(String exchangeConfig) {
        boolean added = false;
        return added;
    }

    public static boolean removeExchangeAccount(String exchangeConfig){
        boolean removed = false;
        return removed;

    }

}
