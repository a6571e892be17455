/*
 * Show callbacks of PrivonorWave.showInterstitialAd, called on the main thread.
 */
package io.privonor.wave.sdk

import io.privonor.wave.AdException

interface PrivonorAdShowListener {
    fun onAdShown()
    fun onAdClicked()
    fun onAdClosed()
    fun onError(error: AdException)
}
