/*
 * Answers bid-info requests for one adapter.
 */
package io.privonor.wave.mediation.adapter

import io.privonor.wave.ad.AdType

fun interface AdapterBidInfoProvider {
    fun provide(adType: AdType, listener: AdapterBidInfoListener)
}
