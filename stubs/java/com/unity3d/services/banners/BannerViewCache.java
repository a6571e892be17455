/*
 * Stand-in for Unity Ads' BannerViewCache (com.unity3d.services.banners.BannerViewCache): the
 * process-wide map from placement id to banner, and the load event that tells a cached banner it
 * has loaded. reset installs a new cache.
 */
package com.unity3d.services.banners;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BannerViewCache {
    private static BannerViewCache instance;

    private Map<String, WeakReference<Object>> _bannerViews = new HashMap<>();

    public BannerViewCache() {
    }

    public static synchronized BannerViewCache getInstance() {
        if (instance == null) {
            instance = new BannerViewCache();
        }
        return instance;
    }

    public synchronized void addBannerView(BannerView bannerView) {
        _bannerViews.put(bannerView.getPlacementId(), new WeakReference<>(bannerView));
    }

    public void triggerBannerLoadEvent(String placementId) {
        WeakReference<Object> ref;
        synchronized (this) {
            ref = _bannerViews.get(placementId);
        }
        Object view = ref != null ? ref.get() : null;
        if (view instanceof BannerView) {
            ((BannerView) view).onLoaded();
        }
    }

    public static synchronized void reset() {
        instance = null;
    }
}
