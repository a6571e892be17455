/*
 * Collects a bid token and placement value from every adapter in AdapterManifest for one ad type,
 * then hands the map to onComplete once every adapter has answered. Each adapter gets its own
 * StateFullAdapterBidInfoListener. That listener turns success, failure or timeout into exactly
 * one call of checkForCompletion, so the shared counter reaches the number of entries.
 */
package io.privonor.wave.mediation

import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.adapter.AdapterBidInfoFailureException
import io.privonor.wave.mediation.adapter.AdapterStateHolder
import io.privonor.wave.mediation.adapter.BidInfo

internal class MediationAdRequestExtraProvider(
    private val adapterStateHolder: AdapterStateHolder,
) {

    fun provide(
        adType: AdType,
        onComplete: (Map<AdapterManifest, AdapterRequestExtra>) -> Unit,
    ) {

        var callbackCount = 0
        val adapterRequestExtras = mutableMapOf<AdapterManifest, AdapterRequestExtra>()
        fun checkForCompletion() {
            // The pre-increment counts this callback before comparing. With three entries the
            // count runs 1, 2, 3 and onComplete fires on the third, whether each answer was a
            // success or a failure.
            if (++callbackCount == AdapterManifest.entries.size) {
                onComplete(adapterRequestExtras)
            }
        }

        AdapterManifest.entries.forEach { adapterManifest ->
            val callback =
                object :
                    StateFullAdapterBidInfoListener(ADAPTER_BID_INFO_REQUEST_TIMEOUT) {
                    override fun success(bidInfo: BidInfo) {
                        // An entry is stored only when both the bid token and the second value
                        // of the adapter's credentials are non-null; otherwise the adapter is only
                        // counted as done.
                        bidInfo.bidToken?.let { bidToken ->
                            adapterStateHolder.getAdapterCredentials(adapterManifest, adType)
                                ?.second
                                ?.let { placementId ->
                                    adapterRequestExtras[adapterManifest] =
                                        AdapterRequestExtra(
                                            bidToken = bidToken,
                                            placementId = placementId
                                        )
                                }
                        }
                        checkForCompletion()
                    }

                    override fun failure(exception: AdapterBidInfoFailureException) {
                        checkForCompletion()
                    }
                }
            adapterStateHolder.getAdapterBidInfo(
                manifest = adapterManifest,
                type = adType,
                listener = callback
            )
        }
    }

    companion object {
        private const val ADAPTER_BID_INFO_REQUEST_TIMEOUT = 1000L
    }
}
