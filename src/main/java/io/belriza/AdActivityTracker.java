/*
 * Activity lifecycle callbacks that report one interstitial ad impression each time a full-screen
 * ad activity of a third-party SDK (Chartboost, AdColony, AppLovin) is opened. An activity
 * re-created from saved state (e.g. after rotation) is the same ad and is not counted again.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class AdActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final Class<?> activityClass;
    private final String sdkName;
    private final BaseBelriZaSdk sdk;

    AdActivityTracker(Context context, Class<?> activityClass, String sdkName, BaseBelriZaSdk sdk) {
        this.context = context;
        this.activityClass = activityClass;
        this.sdkName = sdkName;
        this.sdk = sdk;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null || !activityClass.isInstance(activity)) {
            return;
        }
        AdImpression impression = new AdImpression(AdUnit.Interstitial, sdkName)
                .setNetwork(sdkName)
                .setBundleId(context.getPackageName());
        if (!sdk.forwardAdImpression(impression)) {
            sdk.logger.error("Failed to report " + sdkName + " ad activity impression");
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
