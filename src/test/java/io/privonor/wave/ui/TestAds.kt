/*
 * Test support for the ad screen tests: builds fullscreen ads whose files are cached from local
 * files, stores them in the SDK's repository with an events sink that records what the screen
 * reports, and makes the intent that launches the screen.
 */
package io.privonor.wave.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import io.privonor.wave.AdShowEvents
import io.privonor.wave.WaveSdk
import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.api.ssp.service.v1.AuctionInfo
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.dsp.OrientationAwareValue
import io.privonor.wave.dsp.domain.Auction
import io.privonor.wave.dsp.domain.Campaign
import io.privonor.wave.dsp.domain.Experiment
import io.privonor.wave.dsp.domain.ImageResource
import io.privonor.wave.dsp.domain.TestUser
import io.privonor.wave.dsp.domain.VideoResource
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.UIOptions
import io.privonor.wave.dsp.domain.fullscreen.show.ui.WaveAdViewActivity
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.dsp.domain.fullscreen.vast.VideoConfig
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Records each callback as one word in call order, so a test compares the whole sequence with a
 * single list equality; onShowFailed keeps only "failed" and drops the error.
 */
internal class RecordingEvents : AdShowEvents {
    val calls = mutableListOf<String>()

    override fun onShown() {
        calls += "shown"
    }

    override fun onClicked() {
        calls += "clicked"
    }

    override fun onRewarded() {
        calls += "rewarded"
    }

    override fun onClosed() {
        calls += "closed"
    }

    override fun onShowFailed(error: Throwable) {
        calls += "failed"
    }
}

internal object TestAds {
    /**
     * Both ad builders set this as privonorClickUrl, and the tests compare started intents against
     * it.
     */
    const val CLICK_URL = "https://click.test/landing"
    /**
     * Default privonorViewUrl for mraid ads, which the screen test expects its WebView to load.
     */
    const val PAGE_URL = "https://creative.test/ad.html"

    /**
     * A getter, so each use reads the application of the running Robolectric test, not one kept in
     * this object from an earlier test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** A local file standing for the creative at its URL; cache copies it into the ad cache. */
    private fun source(name: String): String {
        val file = File(context.filesDir, name)
        // PNG names get a real encoded 2x2 bitmap, so the file is a decodable image; any other
        // name gets 64 bytes counting 0 to 63, content that only has to exist.
        if (name.endsWith(".png")) {
            file.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else {
            file.writeBytes(ByteArray(64) { it.toByte() })
        }
        // Returned as a file: URI string, which the resources take as their URL.
        return file.toURI().toString()
    }

    fun video(adId: String, cached: Boolean = true): VideoResource {
        val video = VideoResource(url = source("$adId.mp4"), adId = adId)
        // The validity check is switched off before caching, since the file holds 64 filler bytes,
        // not real video.
        video.setValidityCheckNeeded(false)
        // cached = false leaves the video with no local copy, which uncachedVideoFailsTheShow
        // relies on to make the show fail.
        if (cached) {
            video.cache(context)
        }
        return video
    }

    fun image(adId: String, name: String): ImageResource =
        ImageResource(url = source("$adId-$name.png"), adId = adId).apply { cache(context) }

    /**
     * The cached video fills only the portrait media slot; the portrait companion is a static
     * end-card image only when endCard is true; landscape slots are null; rewarded switches the
     * type from INTERSTITIAL to VIDEO_REWARDED.
     */
    fun vast(
        adId: String,
        rewarded: Boolean = false,
        uiOptions: UIOptions? = null,
        endCard: Boolean = false,
        videoCached: Boolean = true,
        installPrompt: FullscreenAd.InstallPrompt? = null,
    ): FullscreenAd.Vast = FullscreenAd.Vast(
        id = adId,
        type = if (rewarded) AdType.VIDEO_REWARDED else AdType.INTERSTITIAL,
        placementId = "placement",
        bidderName = "bidder",
        auction = Auction("auction", "bid", "impression"),
        experiment = Experiment(null, null),
        experiments = null,
        campaign = Campaign(null, null, null, null),
        testUser = TestUser(null, null),
        isPrivonor = true,
        privonorViewUrl = null,
        privonorClickUrl = CLICK_URL,
        responseExtras = null,
        impressionTrackers = emptyList(),
        payloadIdentifier = "",
        isOmEnabled = false,
        uiOptions = uiOptions,
        installPrompt = installPrompt,
        vastContent = VastContent(
            media = OrientationAwareValue(video(adId, videoCached), null),
            companion = OrientationAwareValue(
                if (endCard) VastContent.Companion.Static(image(adId, "end")) else null,
                null
            ),
        ),
        videoConfig = VideoConfig(),
    )

    /**
     * pageUrl becomes privonorViewUrl; passing null builds an ad with no page, which
     * mraidWithoutPageFailsTheShow uses to make the show fail.
     */
    fun mraid(adId: String, pageUrl: String? = PAGE_URL, rewarded: Boolean = false): FullscreenAd.MRAID = FullscreenAd.MRAID(
        id = adId,
        type = if (rewarded) AdType.VIDEO_REWARDED else AdType.INTERSTITIAL,
        placementId = "placement",
        bidderName = "bidder",
        auction = Auction("auction", "bid", "impression"),
        experiment = Experiment(null, null),
        experiments = null,
        campaign = Campaign(null, null, null, null),
        testUser = TestUser(null, null),
        isPrivonor = true,
        responseExtras = null,
        privonorViewUrl = pageUrl,
        privonorClickUrl = CLICK_URL,
        impressionTrackers = emptyList(),
        payloadIdentifier = "",
        isOmEnabled = false,
        uiOptions = null,
        installPrompt = null,
    )

    /** A main-frame link the user tapped, as a WebView client is asked about it. */
    fun webRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The prompt file is cached up front; cachedInstallPromptIsShown expects params appended to
     * the cached file's URI as the query "?app=game".
     */
    fun installPrompt(adId: String): FullscreenAd.InstallPrompt =
        FullscreenAd.InstallPrompt(adId = adId, url = source("$adId-prompt.html"), params = "app=game").apply { cache(context) }

    /** Stores the ad (already expired when asked) with a recording events sink. */
    fun store(ad: FullscreenAd, expired: Boolean = false): RecordingEvents {
        // For an expired ad the response carries exp = 1 and the retrieval time is 0 instead of
        // now; otherwise exp stays null.
        val response = RequestAdResponse(
            bid_response = BidResponse(exp = if (expired) 1L else null),
            auction = AuctionInfo(id = "auction"),
        )
        val repository = WaveSdk.getAdRepository()
        // Stored under the ad's id, the same key the launch intent carries as adId and the events
        // are registered under.
        repository.store(ad.id, RetrievedAd(response, if (expired) 0L else System.currentTimeMillis()), ad)
        // A fresh recorder on each call, so its list starts empty.
        val events = RecordingEvents()
        repository.registerEvents(ad.id, events)
        return events
    }

    /**
     * Launches the screen with the repository key and the view type's enum name as extras; without
     * them it finishes at once, as launchWithoutExtrasFinishesAtOnce shows.
     */
    fun intent(ad: FullscreenAd): Intent =
        Intent(context, WaveAdViewActivity::class.java)
            .putExtra("adId", ad.id)
            .putExtra("adViewType", ad.viewType.name)
}
