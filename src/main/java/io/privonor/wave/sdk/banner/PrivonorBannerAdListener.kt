/*
 * Load callbacks of a banner ad, called on the main thread.
 */
package io.privonor.wave.sdk.banner

import io.privonor.wave.AdException

interface PrivonorBannerAdListener {
    fun onBannerAdLoaded()
    fun onBannerAdLoadFailed(error: AdException)
}
