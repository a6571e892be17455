/*
 * Stand-in for Unity Ads' show module interface: the running show operation per placement and the
 * callback for a finished show.
 */
package com.unity3d.services.ads.operation.show;

import com.unity3d.ads.UnityAds;

public interface IShowModule {
    ShowOperation get(String placementId);

    void show(String placementId);

    void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}
