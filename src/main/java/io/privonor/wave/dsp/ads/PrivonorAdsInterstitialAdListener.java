/*
 * Show callbacks of token-API fullscreen ads, called on the main thread.
 */
package io.privonor.wave.dsp.ads;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for show events of Wave managed fullscreen ads
 */
public interface PrivonorAdsInterstitialAdListener {
    /**
     * Called when the ad is shown.
     */
    void onAdShown(@NotNull PrivonorAdsFullscreenAd ad);

    /**
     * Called when the ad is clicked.
     */
    void onAdClicked(@NotNull PrivonorAdsFullscreenAd ad);

    /**
     * Called when the ad is closed.
     */
    void onAdClosed(@NotNull PrivonorAdsFullscreenAd ad);

    /**
     * Called when the ad cannot be shown.
     * <p>
     * You can retrieve the reason for error through `error`
     */
    void onAdDisplayFailed(@NotNull PrivonorAdsFullscreenAd ad, @NotNull PrivonorAdsAdDisplayFailureException error);
}
