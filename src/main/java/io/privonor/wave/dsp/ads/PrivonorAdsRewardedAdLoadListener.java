package io.privonor.wave.dsp.ads;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for callbacks concerning Wave managed Rewarded ads
 */
public interface PrivonorAdsRewardedAdLoadListener extends PrivonorAdsAdLoadListener {
    /**
     * Called when an ad has been successfully loaded.
     */
    void onAdLoaded(@NotNull PrivonorAdsRewardedAd ad);
}
