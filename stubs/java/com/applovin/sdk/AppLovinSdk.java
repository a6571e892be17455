/*
 * Stand-in for AppLovin's SDK entry class: one instance per process with its settings, and the
 * SDK version.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static String VERSION = "13.0.0";

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    private static String getVersion() {
        return VERSION;
    }
}
