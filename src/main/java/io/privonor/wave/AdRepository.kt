/*
 * The store of loaded fullscreen ads, keyed by ad id: the retrieved ad server answer, the
 * FullscreenAd built from it and, once a showing starts, its events sink. An ad is available while
 * it is stored, not expired and not yet shown. A showing ends with unregisterAd (which counts as
 * closed, reported once) and removes the ad, releasing its cached files.
 */
package io.privonor.wave

import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import java.util.concurrent.ConcurrentHashMap

class AdRepository {

    private class Entry(val retrievedAd: RetrievedAd, val ad: FullscreenAd) {
        @Volatile
        var events: AdShowEvents? = null
    }

    private val entries = ConcurrentHashMap<String, Entry>()

    fun store(adId: String, retrievedAd: RetrievedAd, ad: FullscreenAd) {
        entries.put(adId, Entry(retrievedAd, ad))?.ad?.release()
    }

    fun getAd(adId: String): FullscreenAd? =
        entries[adId]?.takeUnless { it.retrievedAd.isExpired() }?.ad

    fun getRetrievedAd(adId: String): RetrievedAd? = entries[adId]?.retrievedAd

    fun contains(adId: String): Boolean = entries.containsKey(adId)

    fun isExpired(adId: String): Boolean = entries[adId]?.retrievedAd?.isExpired() ?: false

    fun isShowing(adId: String): Boolean = entries[adId]?.events != null

    fun isAvailable(adId: String): Boolean =
        entries[adId]?.let { it.events == null && !it.retrievedAd.isExpired() } ?: false

    /**
     * Starts a showing: false when the ad is missing or already showing. The sink reports closed
     * at most once, whether the screen closes the ad or only unregisters it.
     */
    fun registerEvents(adId: String, events: AdShowEvents): Boolean {
        val entry = entries[adId] ?: return false
        synchronized(entry) {
            if (entry.events != null) return false
            entry.events = OnceClosed(events)
        }
        return true
    }

    fun newRequest(adId: String, viewType: FullscreenAd.ViewType): AdRequest =
        AdRequest(adId, viewType, getAd(adId)?.takeIf { it.viewType == viewType }, entries[adId]?.events)

    fun unregisterAd(adId: String, sessionId: String) {
        AdLogger.debug(AdLogger.LogCategory.Show, "Ad unregistered", LogKeys.AdId to adId, "sessionId" to sessionId)
        entries[adId]?.events?.onClosed()
        remove(adId)
    }

    fun remove(adId: String) {
        entries.remove(adId)?.ad?.release()
    }

    private class OnceClosed(private val events: AdShowEvents) : AdShowEvents by events {
        @Volatile
        private var closed = false

        override fun onClosed() {
            if (closed) return
            closed = true
            events.onClosed()
        }
    }
}
