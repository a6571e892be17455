/*
 * Publish point for ad state: every load request announces its ad type, every ad server answer
 * that is stored announces the retrieved ad, and every mediated ad shown announces its impression
 * to the app's impression listeners. Listeners are called on the cpu executor.
 */
package io.privonor.wave

import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.sdk.PrivonorAdImpression
import io.privonor.wave.sdk.PrivonorImpressionDataListener
import io.privonor.wave.threading.cpuExecutor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

class AdStateNotifier {
    private val adTypeListeners = CopyOnWriteArrayList<(AdType) -> Unit>()
    private val retrievedAdListeners = CopyOnWriteArrayList<(RetrievedAd) -> Unit>()
    private val impressionListeners = CopyOnWriteArraySet<PrivonorImpressionDataListener>()

    fun addAdTypeListener(listener: (AdType) -> Unit) {
        adTypeListeners += listener
    }

    fun addRetrievedAdListener(listener: (RetrievedAd) -> Unit) {
        retrievedAdListeners += listener
    }

    fun addImpressionListener(listener: PrivonorImpressionDataListener) {
        impressionListeners += listener
    }

    fun removeImpressionListener(listener: PrivonorImpressionDataListener) {
        impressionListeners -= listener
    }

    fun notifyAdType(adType: AdType) {
        cpuExecutor { adTypeListeners.forEach { it(adType) } }
    }

    fun notifyRetrievedAd(retrievedAd: RetrievedAd) {
        cpuExecutor { retrievedAdListeners.forEach { it(retrievedAd) } }
    }

    fun notifyImpression(impression: PrivonorAdImpression) {
        cpuExecutor { impressionListeners.forEach { it.onImpression(impression) } }
    }
}
