/*
 * Lists the ad formats, each with the lowercase, underscore-joined name that AdImpression stores
 * as its ad unit name.
 */
package io.belriza;

import androidx.annotation.NonNull;

public enum AdUnit {
    Banner("banner"),
    Interstitial("interstitial"),
    Rewarded("rewarded"),
    RewardedInterstitial("rewarded_interstitial"),
    Native("native"),
    AppOpen("app_open"),
    ;

    @NonNull
    private final String encodedName;

    AdUnit(String encodedName) {
        this.encodedName = encodedName;
    }

    String getEncodedName() {
        return encodedName;
    }
}
