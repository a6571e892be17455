/*
 * The Wave SDK's own interstitial adapter: it loads the ad server's answer into AdRepository and
 * shows it through FullscreenAdController.
 */
package io.privonor.wave.dsp.adapter

import android.app.Activity
import io.privonor.wave.FullscreenAdController
import io.privonor.wave.ServiceRegistry
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.InterstitialAdapter

/**
 * The adapter uses the shared AdRepository under the mediation id: loadAd fills it through
 * PrivonorAdLoader, isAdAvailable asks it, and release removes the entry. Showing is handed to
 * FullscreenAdController with the same id, which it uses to find the stored ad.
 */
object PrivonorInterstitialAdapter : InterstitialAdapter() {

    override fun isAdAvailable(id: String): Boolean = ServiceRegistry.instance.adRepository.isAvailable(id)

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.Interstitial,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {
        // The activity is not used for loading. The loader's AdException is wrapped as an
        // AdapterAdLoadFailureException, with a fixed message when its own message is null.
        PrivonorAdLoader.load(id, config.payload, listener::onAdLoaded) { error ->
            listener.onAdLoadFailed(AdapterAdLoadFailureException(error.message ?: "Ad load failed", error))
        }
    }

    override fun showAd(id: String, activity: Activity, listener: MediationAdStateListener.Interstitial) {
        // id must be the one given to loadAd, because the stored ad is filed under it.
        FullscreenAdController.instance.show(id, activity, listener)
    }

    override fun release(id: String) {
        ServiceRegistry.instance.adRepository.remove(id)
    }
}
