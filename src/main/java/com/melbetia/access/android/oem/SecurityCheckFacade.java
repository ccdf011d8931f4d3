package com.melbetia.access.android.oem;

/**
 * Passes each call straight to SecurityCheckStubs, so both calls always report false.
 */
public class SecurityCheckFacade {

    public static boolean addExchangeAccount(String exchangeConfig){
        return SecurityCheckStubs.addExchangeAccount(exchangeConfig);
    }

    public static boolean removeExchangeAccount(String exchangeConfig) {
        return SecurityCheckStubs.removeExchangeAccount(exchangeConfig);
    }
}
