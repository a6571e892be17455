/*
 * Receives ad impression data.
 */
package io.privonor.wave.sdk

interface PrivonorImpressionDataListener {
    fun onImpression(impression: PrivonorAdImpression)
}
