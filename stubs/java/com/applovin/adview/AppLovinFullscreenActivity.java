/*
 * Stand-in for AppLovin's full-screen ad activity (com.applovin.adview.AppLovinFullscreenActivity).
 * A test "shows" an AppLovin fullscreen ad by launching this activity.
 */
package com.applovin.adview;

import android.app.Activity;

public class AppLovinFullscreenActivity extends Activity {
    public static com.applovin.impl.h2_2 parentInterstitialWrapper;
}
