/*
 * Load callbacks of PrivonorWave.loadInterstitialAd and loadRewardedAd, called on the main thread.
 */
package io.privonor.wave.sdk

import io.privonor.wave.AdException

interface PrivonorAdListener {
    fun onAdLoaded(placementId: String)
    fun onAdLoadFailed(placementId: String, error: AdException)
}
