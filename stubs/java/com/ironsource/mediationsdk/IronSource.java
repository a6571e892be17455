/*
 * Stand-in for IronSource's static SDK facade (com.ironsource.mediationsdk.IronSource): it keeps
 * the user id and the impression data listeners. onImpression is the entry point a test uses to
 * report an impression as the IronSource SDK would, and hasImpressionDataListener tells it that one
 * is registered; reset forgets the id and the listeners.
 */
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import java.util.ArrayList;
import java.util.List;

public class IronSource {
    private static final List<ImpressionDataListener> listeners = new ArrayList<>();
    private static String userId;

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized void addImpressionDataListener(ImpressionDataListener listener) {
        listeners.add(listener);
    }

    public static synchronized boolean hasImpressionDataListener() {
        return !listeners.isEmpty();
    }

    public static void onImpression(ImpressionData data) {
        List<ImpressionDataListener> current;
        synchronized (IronSource.class) {
            current = new ArrayList<>(listeners);
        }
        for (ImpressionDataListener listener : current) {
            listener.onImpressionSuccess(data);
        }
    }

    public static synchronized void reset() {
        listeners.clear();
        userId = null;
    }
}
