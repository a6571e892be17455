/*
 * Turns an ad server answer into a stored fullscreen ad: it decodes the answer's ad (a FullscreenAd
 * tagged by viewType), downloads and caches its creatives on the io executor, stores it in
 * AdRepository under the given ad id and announces the retrieved ad, which sends its billing
 * notice. The outcome arrives on the cpu executor.
 */
package io.privonor.wave.dsp.adapter

import io.privonor.wave.AdException
import io.privonor.wave.AdLogger
import io.privonor.wave.LogKeys
import io.privonor.wave.ServiceRegistry
import io.privonor.wave.TimeProvider
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.dsp.domain.AdLink
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.ioExecutor

/**
 * load runs build on the io executor, where decoding and downloads block, and turns every
 * exception into a Result that it hands to the cpu executor. On success the ad is stored and
 * announced before onLoaded runs, so a caller reacting to onLoaded finds it in AdRepository. build
 * stops at the first creative that cannot be cached, and creatives gathers the links to download,
 * each URL once.
 */
internal object PrivonorAdLoader {

    fun load(adId: String, response: RequestAdResponse, onLoaded: () -> Unit, onFailed: (AdException) -> Unit) {
        // The registry is read once on the calling thread and shared by both executor blocks.
        val registry = ServiceRegistry.instance
        ioExecutor {
            // An AdException keeps its own message, and any other exception is wrapped in one, so
            // the cast in onFailure always holds.
            val result = try {
                Result.success(build(registry, response))
            } catch (e: AdException) {
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(AdException("The ad could not be built", e))
            }
            cpuExecutor {
                // videoCached is true only for a Vast ad, whose video was cached by build, and
                // null for every other kind.
                result.fold(
                    onSuccess = { ad ->
                        val retrievedAd = RetrievedAd(
                            response,
                            TimeProvider.now(),
                            TrackingInfo(videoCached = if (ad is FullscreenAd.Vast) true else null),
                        )
                        registry.adRepository.store(adId, retrievedAd, ad)
                        registry.adStateNotifier.notifyRetrievedAd(retrievedAd)
                        AdLogger.debug(AdLogger.LogCategory.Load, "Ad loaded", LogKeys.AdId to adId)
                        onLoaded()
                    },
                    onFailure = { onFailed(it as AdException) },
                )
            }
        }
    }

    private fun build(registry: ServiceRegistry, response: RequestAdResponse): FullscreenAd {
        val json = response.ad ?: throw AdException("The answer holds no ad")
        val ad = registry.json.fromJson(FullscreenAd::class.java, json)
            ?: throw AdException("The ad could not be decoded")
        // firstOrNull stops at the first failure, so no later creative is downloaded: with three
        // links where the second fails, the third is never fetched.
        val uncached = creatives(ad).firstOrNull { !it.cache(registry.application) }
        if (uncached != null) {
            // The decoded ad is never returned on this path, so it is released here before the
            // throw.
            ad.release()
            throw AdException("A creative could not be cached: ${uncached.url}")
        }
        return ad
    }

    private fun creatives(ad: FullscreenAd): List<AdLink> {
        // The install prompt belongs to every kind of ad and the other links only to Vast ads.
        // Nullable entries let absent parts be added without checks and then dropped by
        // filterNotNull.
        val links = mutableListOf<AdLink?>(ad.installPrompt)
        if (ad is FullscreenAd.Vast) {
            links += ad.vastContent.media.portrait
            links += ad.vastContent.media.landscape
            // Only a Static companion carries a resource to download; any other kind adds null.
            links += (ad.vastContent.companion.portrait as? VastContent.Companion.Static)?.resource
            links += (ad.vastContent.companion.landscape as? VastContent.Companion.Static)?.resource
            links += ad.uiOptions?.video?.installButton?.icon
        }
        // A URL used by both orientations is downloaded once, through the first link that names
        // it.
        return links.filterNotNull().distinctBy { it.url }
    }
}
