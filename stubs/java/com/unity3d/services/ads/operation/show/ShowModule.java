/*
 * Stand-in for Unity Ads' show module (com.unity3d.services.ads.operation.show.ShowModule): the
 * process-wide instance keeps one ShowOperation per placement being shown. A test drives a show
 * with ShowModule.getInstance().show(placement) and ends it with completeShow, which reaches the
 * module through the static instance as Unity's own callbacks do. reset installs a new module.
 */
package com.unity3d.services.ads.operation.show;

import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.Map;

public class ShowModule implements IShowModule {
    public static String errorMsgPlacementIdNull = "placementId cannot be null";

    private static IShowModule instance = new ShowModule();

    private final Map<String, ShowOperation> operations = new HashMap<>();

    public static IShowModule getInstance() {
        return instance;
    }

    @Override
    public synchronized ShowOperation get(String placementId) {
        return operations.get(placementId);
    }

    @Override
    public synchronized void show(String placementId) {
        if (placementId == null) {
            throw new IllegalArgumentException(errorMsgPlacementIdNull);
        }
        operations.put(placementId, new ShowOperation(new ShowOperationState(placementId)));
    }

    @Override
    public synchronized void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        operations.remove(placementId);
    }

    public static void completeShow(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        instance.onUnityAdsShowComplete(placementId, state);
    }

    public static void reset() {
        instance = new ShowModule();
    }
}
