/*
 * Reward granted by a rewarded ad: a fractional amount in a named currency.
 */
package io.privonor.wave.dsp.ads

data class PrivonorAdsReward(val amount: Float, val currency: String)
