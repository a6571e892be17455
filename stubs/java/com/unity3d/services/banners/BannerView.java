/*
 * Stand-in for Unity Ads' BannerView: a banner for one placement. load() is the entry point a test
 * uses; like the real banner it registers itself in the BannerViewCache and the cache then
 * announces the load.
 */
package com.unity3d.services.banners;

public class BannerView {
    private final String placementId;
    private boolean loaded;

    public BannerView(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    void onLoaded() {
        loaded = true;
    }

    public void load() {
        BannerViewCache cache = BannerViewCache.getInstance();
        cache.addBannerView(this);
        cache.triggerBannerLoadEvent(placementId);
    }
}
