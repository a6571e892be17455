/*
 * Narrows the generic preloading load call to interstitial ads. The final override checks that the
 * configuration is the interstitial variant and forwards it to the typed abstract loadAd.
 * Subclasses implement that typed loadAd along with showAd, and they cannot change the reported ad
 * type.
 */
package io.privonor.wave.mediation.adapter

import android.app.Activity

import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener

/**
 * Adapter for interstitial ads.
 */
abstract class InterstitialAdapter : PreloadingAdAdapter() {
    final override val type = AdType.INTERSTITIAL

    final override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {
        // Any other configuration subtype ends here through invokeInvalidAdapterError, so the
        // typed loadAd is never reached.
        val interstitialConfig = config as? MediationAdLoadConfiguration.Interstitial
            ?: return invokeInvalidAdapterError(listener)
        // The narrowed configuration type selects the abstract overload rather than this method
        // again.
        loadAd(
            id = id,
            config = interstitialConfig,
            activity = activity,
            listener = listener
        )
    }

    /**
     * Load an interstitial ad for the given [id].
     * @param id The ad unit identifier.
     * @param config the interstitial configuration.
     * @param listener The [MediationAdLoadListener] to notify load events.
     * @param activity Optional [Activity].
     */
    abstract fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.Interstitial,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    )

    /**
     * Shows an interstitial ad for the given [id].
     * @param id The ad unit identifier.
     * @param activity The [Activity] to host the interstitial UI.
     * @param listener The listener for show callbacks.
     */
    abstract fun showAd(id: String, activity: Activity, listener: MediationAdStateListener.Interstitial)
}
