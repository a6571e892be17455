/*
 * Tests of mediated fullscreen ads through PrivonorWave: loads from the ad server stand-in (MRAID
 * interstitial, VAST rewarded with its video cached), availability, the load failures (no fill, no
 * connection), showing with its callbacks as the ad screen reports them, and the impressions and
 * impression trackers of shown ads.
 */
package io.privonor.wave.ads

import android.app.Activity
import io.privonor.wave.FullscreenAdController
import io.privonor.wave.WaveSdk
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.show.ui.WaveAdViewActivity
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Each test starts with an initialized SDK. Shows are driven by calling the ad's event hooks by
 * hand, because Robolectric only records the started ad activity.
 */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    private val standIns = WaveStandIns()

    /**
     * Starts the servers and initializes the SDK for every test.
     */
    @Before
    fun setUp() = standIns.start()

    @After
    fun tearDown() = standIns.stop()

    /**
     * The rewarded flag picks the load call. The wait ends on the first success or failure.
     */
    private fun load(placementId: String, rewarded: Boolean = false): RecordingAdListener {
        val listener = RecordingAdListener()
        if (rewarded) PrivonorWave.loadRewardedAd(placementId, listener) else PrivonorWave.loadInterstitialAd(placementId, listener)
        awaitMain { listener.done }
        return listener
    }

    @Test
    fun interstitialLoadsFromTheAdServer() {
        // Nothing is available before a load.
        assertFalse(PrivonorWave.isInterstitialAdAvailable("inter-1"))
        // User id, wrapper and COPPA are set before the load, so the request carries them.
        PrivonorWave.setUserId("user-1")
        PrivonorWave.updateWrapper("unity", "2.0")
        PrivonorWave.setCOPPA(true)

        val listener = load("inter-1")

        assertEquals(listOf("inter-1"), listener.loaded)
        val request = standIns.adServer.getRequests().single()
        assertEquals("inter-1", request.placement_id)
        // An interstitial is requested as VIDEO_INTERSTITIAL.
        assertEquals(PlacementType.VIDEO_INTERSTITIAL, request.placement_type)
        // The hashed id comes from the initialize call made when the servers were started.
        assertEquals("hashed-user", request.user?.hashed_user_id)
        assertEquals("user-1", request.user?.user_id)
        assertEquals("unity", request.user?.wrapper)
        assertEquals(true, request.privacy?.coppa)
        assertTrue(PrivonorWave.isInterstitialAdAvailable("inter-1"))
    }

    @Test
    fun rewardedLoadCachesTheVideoAndShowsWithReward() {
        load("rewarded-1", rewarded = true)
        assertTrue(PrivonorWave.isRewardedAdAvailable("rewarded-1"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val show = RecordingShowListener()

        // Showing starts the ad activity through an intent that carries the view type and the ad
        // id.
        PrivonorWave.showRewardedAd(activity, "rewarded-1", show)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WaveAdViewActivity::class.java.name, intent.component?.className)
        assertEquals("VAST", intent.getStringExtra(FullscreenAdController.EXTRA_AD_VIEW_TYPE))
        val adId = intent.getStringExtra(FullscreenAdController.EXTRA_AD_ID)!!
        // A request for the same ad id gives the ad and the event hooks the ad screen would use.
        val request = WaveSdk.getAdRepository().newRequest(adId, FullscreenAd.ViewType.VAST)
        val ad = request.ad as FullscreenAd.Vast
        // A non-empty portrait media file shows that the video was cached during the load.
        assertTrue(File(ad.vastContent.media.portrait!!.filePath).length() > 0)
        // what the ad screen reports
        request.events!!.onShown()
        request.events!!.onRewarded()
        // Unregistering the ad is what leads to the "closed" callback.
        WaveSdk.getAdRepository().unregisterAd(adId, "session")
        awaitMain { "closed" in show.calls }

        assertEquals(listOf("shown", "rewarded", "closed"), show.calls)
        // A shown rewarded ad is no longer available.
        assertFalse(PrivonorWave.isRewardedAdAvailable("rewarded-1"))
    }

    @Test
    fun interstitialShowReportsClicksAndIsNoLongerAvailable() {
        load("inter-2")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val show = RecordingShowListener()

        PrivonorWave.showInterstitialAd(activity, "inter-2", show)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("MRAID", intent.getStringExtra(FullscreenAdController.EXTRA_AD_VIEW_TYPE))
        val adId = intent.getStringExtra(FullscreenAdController.EXTRA_AD_ID)!!
        // Availability ends as soon as the show starts, before the ad is closed.
        assertFalse(PrivonorWave.isInterstitialAdAvailable("inter-2"))
        val events = WaveSdk.getAdRepository().newRequest(adId, FullscreenAd.ViewType.MRAID).events!!
        events.onShown()
        events.onClicked()
        events.onClosed()
        WaveSdk.getAdRepository().unregisterAd(adId, "session")
        awaitMain { "closed" in show.calls }

        assertEquals(listOf("shown", "clicked", "closed"), show.calls)
        // a second show of the same placement has nothing to show
        PrivonorWave.showInterstitialAd(activity, "inter-2", show)
        // The second show reports an error to the same listener.
        awaitMain { show.error != null }
    }

    @Test
    fun shownAdsReachKeptImpressionListenersAndHitTheirTrackers() {
        // removed is added and then removed before any ad exists, so it must hear nothing.
        val kept = RecordingImpressions()
        val removed = RecordingImpressions()
        PrivonorWave.addAdImpressionDataListener(kept)
        PrivonorWave.addAdImpressionDataListener(removed)
        PrivonorWave.removeAdImpressionDataListener(removed)
        load("inter-4")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PrivonorWave.showInterstitialAd(activity, "inter-4")
        val adId = shadowOf(activity).nextStartedActivity.getStringExtra(FullscreenAdController.EXTRA_AD_ID)!!
        // Trackers are read from the repository before the ad is marked shown.
        val trackers = WaveSdk.getAdRepository().getAd(adId)!!.impressionTrackers
        // Marking the interstitial shown yields the first impression.
        WaveSdk.getAdRepository().newRequest(adId, FullscreenAd.ViewType.MRAID).events!!.onShown()
        val banner = RecordingBannerListener()
        PrivonorWave.loadBannerAd(activity, "banner-4", PrivonorBannerConfig(PrivonorBannerSize.MREC), banner)
        awaitMain { banner.loaded }
        // shown, hidden and shown again: one impression
        PrivonorWave.showBannerAd("banner-4")
        PrivonorWave.hideBannerAd("banner-4")
        PrivonorWave.showBannerAd("banner-4")
        // Waits for both impressions and at least two tracker hits.
        awaitMain { kept.impressions.size >= 2 && standIns.adServer.getTrackerHits().size >= 2 }
        // Lets any further queued work finish before the exact assertions below.
        awaitCpu()

        val app = standIns.app.packageName
        // Each impression reads "placement bidder app-id type", in the order shown.
        assertEquals(listOf("inter-4 PRIVONOR $app VIDEO_INTERSTITIAL", "banner-4 PRIVONOR $app BANNER"), kept.impressions)
        assertTrue(removed.impressions.isEmpty())
        // Both trackers belong to the interstitial. Sorting makes the comparison independent of
        // hit order.
        assertEquals(2, trackers.size)
        assertEquals(trackers.sorted(), standIns.adServer.getTrackerHits().sorted())
    }

    @Test
    fun noFillReachesTheListener() {
        // The server answers this placement with no fill.
        standIns.adServer.setNoFill("empty")

        val listener = load("empty")

        assertNotNull(listener.error)
        assertFalse(PrivonorWave.isInterstitialAdAvailable("empty"))
    }

    @Test
    fun noConnectionReachesTheListener() {
        // Offline mode removes the active network.
        standIns.offline()

        val listener = load("inter-3", rewarded = true)

        assertNotNull(listener.error)
        // No request reached the server, so the failure was reported before any network call.
        assertTrue(standIns.adServer.getRequests().isEmpty())
    }
}
