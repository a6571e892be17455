/*
 * Keeps one state per pair of adapter manifest and ad type. The registration calls fill it, and
 * the bidding and loading lookups read it. A later write to the same pair replaces the earlier
 * state. Calling registerEnabledAdapters first marks every type of each enabled adapter as
 * AdTypeAdapterNotAvailable. A later success then overwrites the types its registry supplies,
 * while a failure overwrites all types. Pairs never written read as NotEnabled.
 */
package io.privonor.wave.mediation.adapter

import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.adapter.init.AdapterInitializationException
import io.privonor.wave.mediation.adapter.init.AdapterRegistry
import io.privonor.wave.sdk.PrivonorAdImpression

internal class AdapterStateHolder {
    private val adaptersState: MutableMap<Pair<AdapterManifest, AdType>, AdapterState> = mutableMapOf()

    /**
     * Call when an adapter was successfully registered.
     */
    internal fun adapterInitialized(
        appId: String?,
        extraKey: String?,
        registry: AdapterRegistry
    ) {
        // Only the types present in registry.adapters become Available. Other types keep their
        // earlier state, for example AdTypeAdapterNotAvailable.
        adaptersState += registry.adapters.map {
            (registry.adapterManifest to it.key) to AdapterState.Available(
                appId,
                extraKey,
                it.value,
                registry.bidInfoProvider
            )
        }
    }

    /**
     * Call when an adapter failed to register.
     */
    internal fun adapterInitializationFailed(manifest: AdapterManifest, exception: AdapterInitializationException) {
        // Every ad type of the manifest gets the same exception, replacing any earlier Available
        // entry.
        adaptersState += AdType.entries.map {
            (manifest to it) to AdapterState.InitializationError(exception)
        }
    }

    /**
     * Call to register the enabled adapters.
     */
    internal fun registerEnabledAdapters(adapters: List<AdapterManifest>) {
        adaptersState += adapters.flatMap { adapter ->
            AdType.entries.map { (adapter to it) to AdapterState.AdTypeAdapterNotAvailable }
        }
    }

    internal fun getAvailableAdapters(): List<Pair<AdapterManifest, AdType>> = adaptersState.filter { it.value is AdapterState.Available }.keys.toList()

    internal fun getAdapterBidInfo(manifest: AdapterManifest, type: AdType, listener: AdapterBidInfoListener) {
        // The let block returns Unit, so the elvis branch runs only when the pair is missing. A
        // missing pair and a non-Available state both fail with AdapterNotAvailable.
        adaptersState[manifest to type]?.let {
            if (it is AdapterState.Available) {
                it.bidInfo(listener)
            } else {
                listener.onFailure(AdapterBidInfoFailureException.AdapterNotAvailable)
            }
        } ?: listener.onFailure(AdapterBidInfoFailureException.AdapterNotAvailable)
    }

    internal fun getAdapterState(manifest: AdapterManifest, type: AdType): AdapterState {
        return adaptersState[manifest to type] ?: AdapterState.NotEnabled
    }

    internal fun getAdapter(manifest: AdapterManifest, type: AdType) = (adaptersState[manifest to type] as? AdapterState.Available)?.adapter

    /**
     * Returns null unless the state is Available; either value inside the pair may still be null.
     */
    internal fun getAdapterCredentials(manifest: AdapterManifest, type: AdType): Pair<String?, String?>? = (adaptersState[manifest to type] as? AdapterState.Available)?.let {
        it.appId to it.extraKey
    }

    /**
     * The impression of a shown ad of the adapter: the adapter is the bidder, and the app id is the
     * one the adapter was started with, or the app's own package name when it has none.
     */
    internal fun impression(manifest: AdapterManifest, type: AdType, placementId: String, packageName: String) =
        PrivonorAdImpression(placementId, manifest.name, getAdapterCredentials(manifest, type)?.first ?: packageName, type.toPlacementType().name)
}
