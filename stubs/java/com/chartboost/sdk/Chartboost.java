/*
 * Stand-in for the Chartboost SDK entry class (com.chartboost.sdk.Chartboost) and its version.
 */
package com.chartboost.sdk;

public class Chartboost {
    public static String getSDKVersion() {
        return "9.7.0";
    }
}
