/*
 * Publish point for ad state: every load request announces its ad type, and every ad server answer
 * that is stored announces the retrieved ad. Listeners are called on the cpu executor.
 */
package io.privonor.wave

import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.threading.cpuExecutor
import java.util.concurrent.CopyOnWriteArrayList

class AdStateNotifier {
    private val adTypeListeners = CopyOnWriteArrayList<(AdType) -> Unit>()
    private val retrievedAdListeners = CopyOnWriteArrayList<(RetrievedAd) -> Unit>()

    fun addAdTypeListener(listener: (AdType) -> Unit) {
        adTypeListeners += listener
    }

    fun addRetrievedAdListener(listener: (RetrievedAd) -> Unit) {
        retrievedAdListeners += listener
    }

    fun notifyAdType(adType: AdType) {
        cpuExecutor { adTypeListeners.forEach { it(adType) } }
    }

    fun notifyRetrievedAd(retrievedAd: RetrievedAd) {
        cpuExecutor { retrievedAdListeners.forEach { it(retrievedAd) } }
    }
}
