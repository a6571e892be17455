/*
 * Narrows the generic preload contract to rewarded video. The final loadAd accepts any
 * configuration, forwards only the VideoRewarded kind to the subclass overload, and fails anything
 * else through the shared invalid-adapter error. Subclasses then show the loaded ad by the same
 * id.
 */
package io.privonor.wave.mediation.adapter

import android.app.Activity
import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener

abstract class VideoRewardedAdapter : PreloadingAdAdapter() {

    final override val type = AdType.VIDEO_REWARDED

    final override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading,
    ) {
        // A smart cast picks the VideoRewarded overload, so this call does not recurse.
        if (config is MediationAdLoadConfiguration.VideoRewarded) {
            loadAd(id, config, activity, listener)
        } else {
            invokeInvalidAdapterError(listener)
        }
    }

    abstract fun loadAd(
        id: String,
        configuration: MediationAdLoadConfiguration.VideoRewarded,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading,
    )

    abstract fun showAd(
        id: String,
        activity: Activity,
        listener: MediationAdStateListener.VideoRewarded
    )
}
