/*
 * Show callbacks of PrivonorWave.showRewardedAd: the plain show callbacks plus the reward.
 */
package io.privonor.wave.sdk

interface PrivonorRewardedAdShowListener : PrivonorAdShowListener {
    fun onUserRewarded()
}
