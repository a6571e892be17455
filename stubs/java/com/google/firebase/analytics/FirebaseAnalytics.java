/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): one instance
 * per process whose getAppInstanceId task stays pending until a test completes it with
 * completeAppInstanceId (as Firebase would once it knows the id) or fails it with
 * failAppInstanceId. reset starts over with a new pending task.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final TaskCompletionSource<String> appInstanceId = new TaskCompletionSource<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public Task<String> getAppInstanceId() {
        return appInstanceId.getTask();
    }

    public void completeAppInstanceId(String id) {
        appInstanceId.setResult(id);
    }

    public void failAppInstanceId(Exception e) {
        appInstanceId.setException(e);
    }

    public static synchronized void reset() {
        instance = null;
    }
}
