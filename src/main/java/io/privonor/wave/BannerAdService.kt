/*
 * The banners behind PrivonorWave and PrivonorBannerLayout. A load (queued until the SDK is
 * initialized) collects the adapters' bid tokens, asks the ad server for a banner of the config's
 * size and lets the winning adapter make its view, which goes into the given container (the
 * layout) or into a container of its own at the config's edge of the activity. A loaded banner
 * starts hidden; show and hide switch it, destroy removes it, and each banner ad's impression goes
 * to the impression listeners the first time it is visible. Auto refresh loads a new banner for
 * the same placement at an interval and swaps it in. View work runs on the main thread; unknown
 * placements are ignored.
 */
package io.privonor.wave

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.adapter.BannerAdapter
import io.privonor.wave.sdk.PrivonorAdImpression
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-placement state lives in Banner records in the banners map, and a record enters the map only
 * when its view is placed, replacing and discarding any earlier record for that placement. Both
 * load entry points build a Banner and defer request until initialization; request finds the
 * adapter, loads on the main thread and calls place. Auto refresh reuses the same Banner, and a
 * generation counter lets a pending refresh notice it was stopped or superseded. Visibility and
 * the one-time impression report are tied together through reportShown.
 */
class BannerAdService internal constructor(private val registry: ServiceRegistry) {

    /**
     * One load's target: activity, config and container are fixed at creation, the other fields
     * describe the ad currently placed and are written from main-thread tasks.
     */
    private class Banner(
        val activity: Activity,
        val config: PrivonorBannerConfig,
        val container: ViewGroup,
        val ownContainer: Boolean,
    ) {
        /**
         * Used with adapter to destroy the current ad when it is replaced or discarded.
         */
        var adId: String? = null
        var adapter: BannerAdapter? = null
        var view: View? = null
        /**
         * Pending impression of the current ad; reportShown clears it after reporting, so each ad
         * reports at most once.
         */
        var impression: PrivonorAdImpression? = null
        /**
         * False until show is called, so a newly loaded banner starts hidden.
         */
        var visible = false
        /**
         * Bumped by start and stop; a refresh chain carries the value it started with and ends
         * once they differ.
         */
        var refreshGeneration = 0
        var refreshing = false
    }

    /**
     * Keyed by placement id and holding only banners whose view has been placed, so show, hide,
     * destroy or refresh of a placement still loading find nothing and return.
     */
    private val banners = ConcurrentHashMap<String, Banner>()

    fun loadBanner(
        activity: Activity,
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        listener: PrivonorBannerAdListener?
    ) {
        uiExecutor {
            // A banner without a layout already placed for this placement in the same activity
            // lends its frame, so reloading does not stack a second frame; otherwise a new frame
            // is made, at the top for TOP and at the bottom for any other position.
            val container = banners[placementId]?.takeIf { it.ownContainer && it.activity === activity }?.container
                ?: FrameLayout(activity).also { frame ->
                    val gravity = if (bannerConfig.position == PrivonorBannerPosition.TOP) Gravity.TOP else Gravity.BOTTOM
                    // If the activity has no content view the frame is simply not attached
                    // anywhere.
                    activity.findViewById<ViewGroup>(android.R.id.content)?.addView(
                        frame,
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            gravity or Gravity.CENTER_HORIZONTAL,
                        )
                    )
                }
            val banner = Banner(activity, bannerConfig, container, ownContainer = true)
            registry.lifecycle.invokeOnInit {
                request(placementId, banner) { error ->
                    if (error == null) {
                        listener?.onBannerAdLoaded()
                    } else {
                        // A failed load removes its frame unless the placement's current banner
                        // still uses it, which is the case when the frame was reused from a banner
                        // still shown.
                        if (banners[placementId]?.container !== container) {
                            (container.parent as? ViewGroup)?.removeView(container)
                        }
                        listener?.onBannerAdLoadFailed(error)
                    }
                }
            }
        }
    }

    /**
     * Same operations as show, hide and destroy under a second set of names.
     */
    fun showBanner(placementId: String) = show(placementId)

    fun hideBanner(placementId: String) = hide(placementId)

    fun destroyBanner(placementId: String) = destroy(placementId)

    fun load(
        activity: Activity,
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        bannerContainer: ViewGroup,
        bannerLoadCallback: (AdException?) -> Unit
    ) {
        // ownContainer false means discard removes only the banner's view and never takes the
        // caller's container off its parent.
        val banner = Banner(activity, bannerConfig, bannerContainer, ownContainer = false)
        registry.lifecycle.invokeOnInit {
            request(placementId, banner, bannerLoadCallback)
        }
    }

    fun show(placementId: String) = setVisible(placementId, true)

    fun hide(placementId: String) = setVisible(placementId, false)

    fun destroy(placementId: String) {
        uiExecutor {
            // Removing the record also ends any refresh chain, since scheduleRefresh compares the
            // map entry with its banner before and after each request.
            val banner = banners.remove(placementId) ?: return@uiExecutor
            discard(banner)
        }
    }

    fun startAutoRefresh(placementId: String) {
        uiExecutor {
            val banner = banners[placementId] ?: return@uiExecutor
            // A second start while refreshing does nothing, so it does not start a second chain.
            if (banner.refreshing) return@uiExecutor
            banner.refreshing = true
            // Example: start sets the generation to 1 and the chain carries 1; stop makes it 2, so
            // the pending chain returns at its next check; a new start makes it 3 with a fresh
            // chain.
            scheduleRefresh(placementId, banner, ++banner.refreshGeneration)
        }
    }

    fun stopAutoRefresh(placementId: String) {
        uiExecutor {
            banners[placementId]?.let { banner ->
                banner.refreshing = false
                banner.refreshGeneration++
            }
        }
    }

    /**
     * Waits the interval on cpu, checks on the main thread that the chain is still current, then
     * requests on cpu; place swaps the new view into this same Banner, and after success or
     * failure the chain schedules itself again, so a failed refresh keeps the old view and retries
     * one interval later.
     */
    private fun scheduleRefresh(placementId: String, banner: Banner, generation: Int) {
        cpuExecutor(refreshIntervalMs) {
            uiExecutor {
                if (banners[placementId] !== banner || !banner.refreshing || banner.refreshGeneration != generation) {
                    return@uiExecutor
                }
                cpuExecutor {
                    request(placementId, banner) { error ->
                        if (error != null) {
                            AdLogger.warn(AdLogger.LogCategory.Banner, "Banner refresh failed", "reason" to error.message)
                        }
                        // Checked again after the request because stop, destroy or a new load may
                        // have happened while it ran.
                        if (banners[placementId] === banner && banner.refreshing && banner.refreshGeneration == generation) {
                            scheduleRefresh(placementId, banner, generation)
                        }
                    }
                }
            }
        }
    }

    /** Runs on cpu; the callback runs on the main thread. */
    private fun request(placementId: String, banner: Banner, callback: (AdException?) -> Unit) {
        val fail: (AdException) -> Unit = { error ->
            AdLogger.warn(AdLogger.LogCategory.Banner, "Banner load failed", "reason" to error.message)
            uiExecutor { callback(error) }
        }
        registry.adStateNotifier.notifyAdType(AdType.BANNER)
        // The request waits for the extras to be provided, and asks for the size in the banner's
        // config.
        registry.mediationAdRequestExtraProvider.provide(AdType.BANNER) { extras ->
            registry.adServerClient.requestAd(
                placementId = placementId,
                adType = AdType.BANNER,
                extras = extras,
                size = banner.config.size,
                onSuccess = { response ->
                    val manifest = AdapterManifest.of(response.adapter_)
                    val adapter = manifest?.let {
                        // An adapter that is not a BannerAdapter counts as no adapter.
                        registry.adapterStateHolder.getAdapter(it, AdType.BANNER) as? BannerAdapter
                    }
                    if (manifest == null || adapter == null) {
                        fail(AdException("No adapter for ${response.adapter_ ?: AdapterManifest.PRIVONOR.name}"))
                        return@requestAd
                    }
                    val adId = UUID.randomUUID().toString()
                    val impression = registry.adapterStateHolder.impression(manifest, AdType.BANNER, placementId, registry.application.packageName)
                    val configuration = MediationAdLoadConfiguration.Banner(placementId, response, banner.config.size)
                    uiExecutor {
                        // The adapter is called on the main thread because it gets the activity
                        // and builds a view.
                        adapter.loadAd(adId, configuration, banner.activity, object : MediationAdLoadListener.Banner {
                            override fun onAdLoaded(view: View) {
                                uiExecutor {
                                    // The view is placed before the callback runs, so a loaded
                                    // listener finds the banner already in its container.
                                    place(placementId, banner, adapter, adId, view, impression)
                                    callback(null)
                                }
                            }

                            override fun onAdLoadFailed(exception: AdapterAdLoadFailureException) {
                                // An adapter failure calls no place, so any banner already shown
                                // for the placement stays as it was.
                                fail(AdException(exception.message ?: "Banner load failed", exception))
                            }
                        })
                    }
                },
                onError = { error -> fail(error) },
            )
        }
    }

    /** Swaps the new view in, in place of the placement's earlier banner, keeping its visibility. */
    private fun place(placementId: String, banner: Banner, adapter: BannerAdapter, adId: String, view: View, impression: PrivonorAdImpression) {
        // put registers this banner and returns the earlier one; an earlier record from another
        // load is discarded but its frame kept if reused, and its visibility carried over so a
        // shown banner stays shown after reload.
        val previous = banners.put(placementId, banner)
        if (previous != null && previous !== banner) {
            discard(previous, keptContainer = banner.container)
            banner.visible = previous.visible
        }
        // On a refresh the earlier record is this banner itself, so its old view and ad are
        // removed here rather than in discard.
        banner.view?.let { banner.container.removeView(it) }
        banner.adId?.let { old -> banner.adapter?.destroy(old) }
        banner.adId = adId
        banner.adapter = adapter
        banner.view = view
        banner.impression = impression
        // Visibility is set before the view is added, so a hidden banner never shows for a frame.
        view.visibility = if (banner.visible) View.VISIBLE else View.GONE
        (view.parent as? ViewGroup)?.removeView(view)
        banner.container.addView(view)
        // When visibility was carried over as shown, the new ad's impression is reported at once.
        reportShown(banner)
    }

    /** Hands the banner's ad impression on the first time the ad is visible. */
    private fun reportShown(banner: Banner) {
        // A hidden banner keeps its impression pending until show makes it visible.
        if (!banner.visible) return
        banner.impression?.let { registry.adStateNotifier.notifyImpression(it) }
        banner.impression = null
    }

    /**
     * Ends a banner for good: stops its refresh, removes its view, destroys its ad and takes its own
     * container off the activity, unless that container is the one kept.
     */
    private fun discard(banner: Banner, keptContainer: ViewGroup? = null) {
        // Clearing refreshing makes any scheduled refresh of this banner stop at its next check.
        banner.refreshing = false
        banner.view?.let { banner.container.removeView(it) }
        banner.adId?.let { banner.adapter?.destroy(it) }
        // The frame is kept when the replacing banner reuses it as its own container.
        if (banner.ownContainer && banner.container !== keptContainer) {
            (banner.container.parent as? ViewGroup)?.removeView(banner.container)
        }
    }

    private fun setVisible(placementId: String, visible: Boolean) {
        uiExecutor {
            val banner = banners[placementId] ?: return@uiExecutor
            banner.visible = visible
            // Only the ad view is switched; the container stays where it is.
            banner.view?.visibility = if (visible) View.VISIBLE else View.GONE
            reportShown(banner)
        }
    }

    /**
     * Read each time a refresh is scheduled, so a change takes effect from the next wait; with the
     * default a banner is replaced every 30 seconds.
     */
    companion object {
        /** How long a banner stays before auto refresh replaces it. */
        @Volatile
        internal var refreshIntervalMs = 30_000L
    }
}
