/*
 * Stand-in for AdColony's interstitial ad activity (com.adcolony.sdk.AdColonyInterstitialActivity).
 * A test shows an AdColony ad by launching this activity.
 */
package com.adcolony.sdk;

import android.app.Activity;

public class AdColonyInterstitialActivity extends Activity {
}
