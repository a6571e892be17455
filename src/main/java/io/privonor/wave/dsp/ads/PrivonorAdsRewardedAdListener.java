/*
 * Show callbacks of token-API rewarded ads: the fullscreen ones plus the reward.
 */
package io.privonor.wave.dsp.ads;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for show events of Wave managed Rewarded ads
 */
public interface PrivonorAdsRewardedAdListener extends PrivonorAdsInterstitialAdListener {
    /**
     * Called when the user has earned the reward.
     */
    void onUserRewarded(@NotNull PrivonorAdsFullscreenAd ad, @NotNull PrivonorAdsReward reward);
}
