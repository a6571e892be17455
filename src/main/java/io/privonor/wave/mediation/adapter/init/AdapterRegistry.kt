/*
 * Holds one Adapter per ad format, along with the manifest, privacy-preference listener and bid
 * info provider given at construction; register calls can be chained because each returns the
 * registry itself.
 */
package io.privonor.wave.mediation.adapter.init

import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.adapter.Adapter
import io.privonor.wave.mediation.adapter.AdapterBidInfoProvider
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreferenceListener

class AdapterRegistry(val adapterManifest: AdapterManifest, val privacyPreferenceListener: AdapterPrivacyPreferenceListener = AdapterPrivacyPreferenceListener { }, val bidInfoProvider: AdapterBidInfoProvider) {
    val adapters = mutableMapOf<AdType, Adapter>()

    /**
     * Register an Adapter
     *
     * @param type The Ad Format that the ad network serves
     * @param adapter The adapter for the ad network
     */
    fun register(type: AdType, adapter: Adapter) = apply {
        // An adapter whose own type differs from the given type is silently ignored, and
        // registering a second adapter for the same type replaces the first.
        if (type == adapter.type) {
            adapters[type] = adapter
        }
    }
}
