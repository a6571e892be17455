/*
 * Models what registration produced for one adapter and one ad type. Only the Available case holds
 * the adapter, its credentials and the provider that answers bid-info requests. The other cases
 * just carry a reference label, plus the cause for an initialization error.
 */
package io.privonor.wave.mediation.adapter

import io.privonor.wave.mediation.adapter.init.AdapterInitializationException

internal sealed class AdapterState(val reference: String) {
    data class Available(
        val appId: String?,
        val extraKey: String?,
        val adapter: Adapter,
        private val bidInfoProvider: AdapterBidInfoProvider
    ) : AdapterState("Available") {
        /**
         * Passes the adapter's own ad type to the provider, so callers only supply the listener.
         */
        fun bidInfo(listener: AdapterBidInfoListener) {
            bidInfoProvider.provide(adapter.type, listener)
        }
    }
    data object NotEnabled : AdapterState("NotEnabled")
    data object AdTypeAdapterNotAvailable : AdapterState("AdTypeAdapterNotAvailable")
    data class InitializationError(val exception: AdapterInitializationException) : AdapterState("InitializationError")
}
