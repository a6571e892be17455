/*
 * The mediated fullscreen ads behind PrivonorWave: loadAd collects the adapters' bid tokens, asks
 * the ad server for an ad of the placement and type, and lets the winning adapter (the answer's
 * adapter name, PRIVONOR when absent) load it under a new ad id; the placement then maps to that
 * ad until it is shown and closed, or replaced by a later load. showAd hands the ad to its adapter
 * and relays the showing's events to the app's listener on the main thread; once shown, the ad's
 * impression goes to the impression listeners.
 */
package io.privonor.wave

import android.app.Activity
import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.InterstitialAdapter
import io.privonor.wave.mediation.adapter.PreloadingAdAdapter
import io.privonor.wave.mediation.adapter.VideoRewardedAdapter
import io.privonor.wave.sdk.PrivonorAdImpression
import io.privonor.wave.sdk.PrivonorAdListener
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps at most one loaded ad per placement in a concurrent map, which is written only from an
 * adapter's load callback and emptied by the showing's close or show failure. loadAd runs as a
 * chain of callbacks: extras first, then the server request, then the adapter load, and every
 * break in that chain ends in the same fail lambda. showAd reads the map, checks the ad's type and
 * whether it is still available, and picks the adapter's show method by its kind, passing a
 * StateSink tied to the entry being shown. Every call to the app's listeners here goes through
 * uiExecutor; the release that follows a showing goes through cpuExecutor.
 */
class FullScreenAdService internal constructor(private val registry: ServiceRegistry) {

    /**
     * What a successful load leaves for a placement: the type it was loaded as (showAd refuses any
     * other type), the adapter and ad id to show or release it with, and the impression reported
     * once it is shown.
     */
    private class LoadedAd(
        val adType: AdType,
        val adId: String,
        val adapter: PreloadingAdAdapter,
        val impression: PrivonorAdImpression,
    )

    /**
     * Placement id to its current loaded ad; a later successful load replaces the entry and
     * releases the ad it displaced.
     */
    private val loaded = ConcurrentHashMap<String, LoadedAd>()

    /**
     * False when the placement has no entry; otherwise the adapter decides, so an entry whose ad
     * the adapter no longer holds reads as unavailable.
     */
    fun isAvailable(placementId: String): Boolean =
        loaded[placementId]?.let { it.adapter.isAdAvailable(it.adId) } ?: false

    fun loadAd(placementId: String, adType: AdType, listener: PrivonorAdListener?) {
        AdLogger.debug(AdLogger.LogCategory.Load, "Loading ad", LogKeys.PlacementType to adType.toPlacementType())
        registry.adStateNotifier.notifyAdType(adType)
        // Single exit for every failure in the chain: it logs a warning and, when there is a
        // listener, posts onAdLoadFailed to the main thread.
        val fail: (AdException) -> Unit = { error ->
            AdLogger.warn(AdLogger.LogCategory.Load, "Ad load failed", "reason" to error.message)
            listener?.let { uiExecutor { it.onAdLoadFailed(placementId, error) } }
        }
        // The server request starts only inside this callback, so it waits until the provider has
        // the extras for this ad type.
        registry.mediationAdRequestExtraProvider.provide(adType) { extras ->
            registry.adServerClient.requestAd(
                placementId = placementId,
                adType = adType,
                extras = extras,
                onSuccess = { response ->
                    val manifest = AdapterManifest.of(response.adapter_)
                    val adapter = manifest?.let {
                        // A manifest with no adapter, or with an adapter that cannot preload,
                        // leaves adapter null and fails the load below.
                        registry.adapterStateHolder.getAdapter(it, adType) as? PreloadingAdAdapter
                    }
                    if (manifest == null || adapter == null) {
                        // Both the unknown-name case and the non-preloading case end here; the
                        // message shows the raw name from the answer, or PRIVONOR when the answer
                        // had none.
                        fail(AdException("No adapter for ${response.adapter_ ?: AdapterManifest.PRIVONOR.name}"))
                        // Returns from the onSuccess lambda only; nothing is stored for the
                        // placement, so an earlier loaded ad stays available.
                        return@requestAd
                    }
                    val adId = UUID.randomUUID().toString()
                    val impression = registry.adapterStateHolder.impression(manifest, adType, placementId, registry.application.packageName)
                    val configuration = when (adType) {
                        // Only VIDEO_REWARDED gets the rewarded configuration; every other ad type
                        // is loaded as an interstitial.
                        AdType.VIDEO_REWARDED -> MediationAdLoadConfiguration.VideoRewarded(placementId, response)
                        else -> MediationAdLoadConfiguration.Interstitial(placementId, response)
                    }
                    adapter.loadAd(adId, configuration, null, object : MediationAdLoadListener.Preloading {
                        override fun onAdLoaded() {
                            // put returns the entry it displaced, and that ad is released at once.
                            // Because storing happens only here, after the adapter reports
                            // success, a failed load never removes a working ad.
                            loaded.put(placementId, LoadedAd(adType, adId, adapter, impression))
                                ?.let { previous -> previous.adapter.release(previous.adId) }
                            listener?.let { uiExecutor { it.onAdLoaded(placementId) } }
                        }

                        override fun onAdLoadFailed(exception: AdapterAdLoadFailureException) {
                            // The adapter's exception is kept as the cause; a null message falls
                            // back to a generic one.
                            fail(AdException(exception.message ?: "Ad load failed", exception))
                        }
                    })
                },
                onError = { error -> fail(error) },
            )
        }
    }

    fun showAd(activity: Activity, placementId: String, adType: AdType, listener: PrivonorAdShowListener?) {
        // An entry loaded as another type counts as missing; for example, a VIDEO_REWARDED ad
        // asked for as INTERSTITIAL is refused.
        val entry = loaded[placementId]?.takeIf { it.adType == adType }
        // An ad the adapter no longer reports as available is refused but left in the map; it goes
        // only when a new load replaces it.
        if (entry == null || !entry.adapter.isAdAvailable(entry.adId)) {
            listener?.let { uiExecutor { it.onError(AdException("No ad available for the placement")) } }
            return
        }
        AdLogger.debug(AdLogger.LogCategory.Show, "Showing ad", LogKeys.AdId to entry.adId)
        // One sink per showing, tied to this exact entry so that its finish removes only this ad.
        val sink = StateSink(placementId, entry, listener)
        // The branch is chosen by the adapter's interface; an adapter that is neither kind matches
        // no branch, and no listener callback follows.
        when (val adapter = entry.adapter) {
            is InterstitialAdapter -> adapter.showAd(entry.adId, activity, sink)
            is VideoRewardedAdapter -> adapter.showAd(entry.adId, activity, sink)
        }
    }

    /**
     * Implements both state-listener kinds, so one sink class serves interstitial and rewarded
     * adapters alike.
     */
    private inner class StateSink(
        private val placementId: String,
        private val entry: LoadedAd,
        private val listener: PrivonorAdShowListener?,
    ) : MediationAdStateListener.Interstitial, MediationAdStateListener.VideoRewarded {

        override fun onAdShown() {
            // The impression goes to the notifier before the app's onAdShown is posted.
            registry.adStateNotifier.notifyImpression(entry.impression)
            listener?.let { uiExecutor { it.onAdShown() } }
        }

        override fun onAdShowFailed(exception: AdapterAdShowFailureException) {
            // finish runs first, so by the time the posted onError runs, the placement no longer
            // maps to this ad.
            finish()
            listener?.let { uiExecutor { it.onError(AdException(exception.message ?: "Ad show failed", exception)) } }
        }

        override fun onAdClicked() {
            listener?.let { uiExecutor { it.onAdClicked() } }
        }

        override fun onAdClosed() {
            finish()
            listener?.let { uiExecutor { it.onAdClosed() } }
        }

        /**
         * Only listeners of the rewarded kind hear of the reward; a plain show listener does not
         * receive it.
         */
        override fun onUserRewarded() {
            (listener as? PrivonorRewardedAdShowListener)?.let { uiExecutor { it.onUserRewarded() } }
        }

        private fun finish() {
            // The two-argument remove drops the mapping only if it still points to this entry, so
            // an ad loaded for the placement during the showing is kept.
            loaded.remove(placementId, entry)
            // Release is handed to the cpu executor instead of running inside the adapter's
            // callback.
            cpuExecutor { entry.adapter.release(entry.adId) }
        }
    }
}
