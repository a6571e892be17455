/*
 * Shows stored fullscreen ads: it checks the ad (missing, already showing, expired), registers the
 * showing's events with AdRepository and starts WaveAdViewActivity with the "adId" and "adViewType"
 * extras. The token API's ads report to their PrivonorAds listener on the main thread; mediated
 * ads report to their adapter's state listener. Once the screen reports an ad shown, each URL of its
 * impression trackers is requested once on the io executor.
 */
package io.privonor.wave

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.privonor.wave.dsp.ads.PrivonorAdsAdDisplayFailureException
import io.privonor.wave.dsp.ads.PrivonorAdsFullscreenAd
import io.privonor.wave.dsp.ads.PrivonorAdsInterstitialAd
import io.privonor.wave.dsp.ads.PrivonorAdsInterstitialAdListener
import io.privonor.wave.dsp.ads.PrivonorAdsReward
import io.privonor.wave.dsp.ads.PrivonorAdsRewardedAd
import io.privonor.wave.dsp.ads.PrivonorAdsRewardedAdListener
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.show.ui.WaveAdViewActivity
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.threading.ioExecutor
import io.privonor.wave.threading.uiExecutor
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Two show paths share one launch step. The token-API path turns repository checks and screen
 * events into PrivonorAds listener calls, and the mediation path turns them into
 * MediationAdStateListener calls. Both paths check AdRepository first; launch then registers the
 * events, wrapped so that the trackers fire, before it starts the screen. tokenAds keeps the ad
 * objects the token API handed out, so callbacks pass the app that same object, and it is pruned
 * only when a new ad registers. A refused check answers at once; a failure during launch goes
 * through the events' onShowFailed, which removes the ad on both paths.
 */
class FullscreenAdController internal constructor(private val registry: ServiceRegistry) {

    /**
     * Ad id to the object the app received; show reads it so that callbacks hand back that same
     * object.
     */
    private val tokenAds = ConcurrentHashMap<String, PrivonorAdsFullscreenAd>()

    private val repository: AdRepository
        get() = registry.adRepository

    /**
     * Remembers an ad loaded through the token API, so its show callbacks can name it; ads no
     * longer stored (shown, expired or failed) are forgotten then.
     */
    fun register(ad: PrivonorAdsFullscreenAd) {
        // Pruning happens only here, so entries for ads that have left the repository remain until
        // the next register.
        tokenAds.keys.removeAll { !repository.contains(it) }
        tokenAds[ad.id] = ad
    }

    fun isAvailable(id: String): Boolean = repository.isAvailable(id)

    fun show(id: String, listener: PrivonorAdsInterstitialAdListener?) {
        // An id that was never registered still gets a fresh ad object: the rewarded kind when the
        // listener is a rewarded listener, otherwise the interstitial kind.
        val ad = tokenAds[id] ?: when (listener) {
            is PrivonorAdsRewardedAdListener -> PrivonorAdsRewardedAd(id, "")
            else -> PrivonorAdsInterstitialAd(id, "")
        }
        val failure = when {
            // An ad already on screen is reported as not available, just like a missing one. The
            // check order matters: an expired ad that is showing still yields NotAvailable.
            !repository.contains(id) || repository.isShowing(id) -> PrivonorAdsAdDisplayFailureException.NotAvailable()
            repository.isExpired(id) -> PrivonorAdsAdDisplayFailureException.AdExpired()
            else -> null
        }
        if (failure != null) {
            // Only an expired ad is removed from the repository; a missing or showing ad is left
            // as it is.
            if (failure is PrivonorAdsAdDisplayFailureException.AdExpired) release(id)
            listener?.let { uiExecutor { it.onAdDisplayFailed(ad, failure) } }
            return
        }
        // Captured before the showing starts; the reward callback builds its amount and currency
        // from it.
        val reward = repository.getRetrievedAd(id)?.response?.reward
        val events = object : AdShowEvents {
            override fun onShown() {
                listener?.let { uiExecutor { it.onAdShown(ad) } }
            }

            override fun onClicked() {
                listener?.let { uiExecutor { it.onAdClicked(ad) } }
            }

            override fun onRewarded() {
                (listener as? PrivonorAdsRewardedAdListener)?.let {
                    // With no reward in the response, a rewarded listener still gets a reward of
                    // amount 1 with an empty currency.
                    val adsReward = PrivonorAdsReward(reward?.amount ?: 1f, reward?.currency ?: "")
                    uiExecutor { it.onUserRewarded(ad, adsReward) }
                }
            }

            override fun onClosed() {
                listener?.let { uiExecutor { it.onAdClosed(ad) } }
            }

            override fun onShowFailed(error: Throwable) {
                // A failed showing removes the ad, so a later show reports NotAvailable.
                release(id)
                listener?.let {
                    uiExecutor { it.onAdDisplayFailed(ad, PrivonorAdsAdDisplayFailureException.ShowError(error)) }
                }
            }
        }
        launch(id, null, events)
    }

    /**
     * The adapter path: a null activity falls back to the application context in launch, and
     * refusals reach the sink as AdapterAdShowFailureException.
     */
    fun show(id: String, activity: Activity?, sink: MediationAdStateListener) {
        val failure = when {
            // Same checks in the same order as the token path, but here an expired ad is not
            // removed.
            !repository.contains(id) || repository.isShowing(id) -> "The ad is not available"
            repository.isExpired(id) -> "The ad has expired"
            else -> null
        }
        if (failure != null) {
            sink.onAdShowFailed(AdapterAdShowFailureException(failure))
            return
        }
        val events = object : AdShowEvents {
            override fun onShown() = sink.onAdShown()

            override fun onClicked() = sink.onAdClicked()

            // Rewards reach only sinks of the rewarded kind.
            override fun onRewarded() {
                (sink as? MediationAdStateListener.VideoRewarded)?.onUserRewarded()
            }

            override fun onClosed() = sink.onAdClosed()

            override fun onShowFailed(error: Throwable) {
                // As on the token path, a failed showing removes the ad.
                repository.remove(id)
                sink.onAdShowFailed(AdapterAdShowFailureException(error.message ?: "Ad show failed", error))
            }
        }
        launch(id, activity, events)
    }

    private fun launch(id: String, activity: Activity?, events: AdShowEvents) {
        val ad = repository.getAd(id)
        // Events are registered before the activity starts; a missing ad or a refused registration
        // starts nothing and calls onShowFailed with a not-available error.
        if (ad == null || !repository.registerEvents(id, trackingImpressions(ad, events))) {
            events.onShowFailed(AdException("The ad is not available"))
            return
        }
        try {
            val context: Context = activity ?: registry.application
            val intent = Intent(context, WaveAdViewActivity::class.java)
                .putExtra(EXTRA_AD_ID, id)
                .putExtra(EXTRA_AD_VIEW_TYPE, ad.viewType.name)
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only when the application context is used.
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            AdLogger.error(AdLogger.LogCategory.Show, "Could not start the ad screen", e, LogKeys.AdId to id)
            events.onShowFailed(e)
        }
    }

    private fun release(id: String) {
        repository.remove(id)
    }

    /** The showing's events, with the ad's impression trackers requested when it is shown. */
    private fun trackingImpressions(ad: FullscreenAd, events: AdShowEvents) = object : AdShowEvents by events {
        override fun onShown() {
            // Each tracker is its own io task, queued before the app's onShown, so one slow or
            // failing URL neither delays that callback nor holds up the other trackers.
            ad.impressionTrackers.forEach { url -> ioExecutor { track(url) } }
            events.onShown()
        }
    }

    /** One GET of an impression tracker; a failure is only logged. */
    private fun track(url: String) {
        try {
            // The connection uses the default GET method; only the status code is read, never the
            // body.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TRACKER_TIMEOUT_MS
            connection.readTimeout = TRACKER_TIMEOUT_MS
            val code = connection.responseCode
            connection.disconnect()
            // A non-2xx status is only logged; nothing is retried.
            if (code !in 200..299) {
                AdLogger.warn(AdLogger.LogCategory.Show, AdLogger.LogCategory.Network, "Impression tracker refused", "code" to code)
            }
        } catch (e: Exception) {
            AdLogger.warn(AdLogger.LogCategory.Show, AdLogger.LogCategory.Network, "Impression tracker not reached", "reason" to e.message)
        }
    }

    companion object {
        const val EXTRA_AD_ID = "adId"
        const val EXTRA_AD_VIEW_TYPE = "adViewType"
        /**
         * Applied separately to connecting and to reading, so a single tracker call can take up to
         * about 20 seconds.
         */
        private const val TRACKER_TIMEOUT_MS = 10_000

        /**
         * Goes through the current registry, so after a reset it returns the new container's
         * controller.
         */
        val instance: FullscreenAdController
            get() = ServiceRegistry.instance.fullscreenAdController
    }
}
