/*
 * Stand-in for the Unity Ads entry class (com.unity3d.ads.UnityAds): its singleton, its version and
 * the show completion states.
 */
package com.unity3d.ads;

public class UnityAds {
    public static UnityAds INSTANCE = new UnityAds();

    public enum UnityAdsShowCompletionState {
        COMPLETED,
        SKIPPED
    }

    public static String getVersion() {
        return "4.12.0";
    }
}
