/*
 * Stand-in for Chartboost's full-screen impression activity (com.chartboost.sdk.CBImpressionActivity).
 * A test shows a Chartboost ad by launching this activity.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
