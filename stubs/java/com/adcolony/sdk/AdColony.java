/*
 * Stand-in for the AdColony SDK entry class (com.adcolony.sdk.AdColony) and its version.
 */
package com.adcolony.sdk;

public class AdColony {
    public static String getSDKVersion() {
        return "4.8.0";
    }
}
