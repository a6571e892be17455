/*
 * Remembers the activity in the foreground: set when an activity resumes, cleared when it pauses
 * or is destroyed. Held through a weak reference so no activity is kept alive.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private volatile WeakReference<Activity> current = new WeakReference<>(null);

    @Nullable
    Activity getActivity() {
        return current.get();
    }

    private void clear(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        clear(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        clear(activity);
    }
}
