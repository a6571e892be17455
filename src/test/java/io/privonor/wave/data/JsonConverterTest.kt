/*
 * The SDK's JSON converter on the stored and transferred models: full-screen ads decoded through
 * the viewType factory, retrieved ads with their Wire response, the adapter configuration, pending
 * billing notices and error reports.
 */
package io.privonor.wave.data

import io.privonor.wave.JsonConverter
import io.privonor.wave.SentryLevel
import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.api.billing_tracker.service.v1.Auction
import io.privonor.wave.api.billing_tracker.service.v1.NotifyRequest
import io.privonor.wave.api.billing_tracker.service.v1.TrackingParameters
import io.privonor.wave.api.ssp.service.v1.AuctionInfo
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.Price
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.UIOptions
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.adapter.config.AdapterConfig
import io.privonor.wave.mediation.adapter.config.AdaptersConfigWrapper
import io.privonor.wave.repo.BillingRepository
import io.privonor.wave.sentry.model.SentryContexts
import io.privonor.wave.sentry.model.SentryEvent
import io.privonor.wave.sentry.model.SentryUser
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

/**
 * A plain JVM test with no runner. Every case goes through one JsonConverter, and where it writes
 * JSON it reads the text back to check the round trip.
 */
class JsonConverterTest {

    private val json = JsonConverter()

    /**
     * Fields shared by the full-screen ad samples, spliced into each object after viewType. The
     * text has no braces of its own, so it is only valid inside an object. Its type is
     * VIDEO_REWARDED, which the MRAID test reads as rewarded.
     */
    private val common = """
        "id":"ad-1","type":"VIDEO_REWARDED","placementId":"p-1","bidderName":"privonor",
        "auction":{"id":"auc-1","bidId":"bid-1","impressionId":"imp-1"},
        "experiment":{"group":"A","name":"exp"},"experiments":[],
        "campaign":{"id":"c","creativeId":"cr","appBundle":"com.example","language":"en"},
        "testUser":{"active":false,"realistic":null},"isPrivonor":true,
        "responseExtras":{"k":{"stringValue":"v"}},"privonorClickUrl":"https://click.test",
        "impressionTrackers":["https://imp.test"],"payloadIdentifier":"pl","isOmEnabled":false
    """

    @Test
    fun mraidIsDecodedByViewTypeAndWrittenBackWithIt() {
        val text = """{"viewType":"MRAID",$common,
            "installPrompt":{"adId":"ad-1","url":"https://prompt.test","params":"a=1"},
            "trackingInfo":{"videoPlayed":true}}"""

        // The factory chooses the subclass from viewType, so this cast succeeds only if "MRAID"
        // decodes to FullscreenAd.MRAID.
        val ad = json.fromJson(FullscreenAd::class.java, text) as FullscreenAd.MRAID

        assertEquals(FullscreenAd.ViewType.MRAID, ad.viewType)
        assertTrue(ad.rewarded)
        assertEquals("auc-1", ad.auction.id)
        assertEquals("v", ad.responseExtras!!["k"]!!.stringValue)
        assertEquals("https://prompt.test", ad.installPrompt!!.url)
        assertEquals(TrackingInfo(videoPlayed = true), ad.trackingInfo)

        // The ad is written through the FullscreenAd base type, and the output must include
        // viewType. Without it the second decode could not choose the subclass.
        val written = json.toJson(FullscreenAd::class.java, ad)
        assertTrue(written, written.contains("\"viewType\":\"MRAID\""))
        val again = json.fromJson(FullscreenAd::class.java, written) as FullscreenAd.MRAID
        assertEquals("a=1", again.installPrompt!!.params)
    }

    @Test
    fun vastCarriesItsMediaCompanionAndUiOptions() {
        // "type" appears twice in this sample, first as VIDEO_REWARDED from common and then as
        // INTERSTITIAL. The assertion on ad.type shows that the later key wins.
        val text = """{"viewType":"VAST",$common,"type":"INTERSTITIAL",
            "vastContent":{
              "media":{"portrait":{"url":"https://v.test/p.mp4","adId":"ad-1"},"landscape":null},
              "companion":{"landscape":{"type":"static","resource":{"url":"https://i.test/c.png","adId":"ad-1"}}}},
            "videoConfig":{"muted":true},
            "uiOptions":{"video":{"installButton":{"icon":{"url":"https://i.test/icon.png","adId":"ad-1"},"timeout":3},
              "skipButton":{"type":"SKIP","timeout":5},"completionType":"LOOP"},"endCard":{"hide":true}}}"""

        val ad = json.fromJson(FullscreenAd::class.java, text) as FullscreenAd.Vast

        assertEquals(AdType.INTERSTITIAL, ad.type)
        assertEquals("https://v.test/p.mp4", ad.vastContent.media.portrait!!.url)
        assertNull(ad.vastContent.media.landscape)
        // The companion's "type":"static" selects the VastContent.Companion.Static subtype.
        val companion = ad.vastContent.companion.landscape as VastContent.Companion.Static
        assertEquals("https://i.test/c.png", companion.resource!!.url)
        assertEquals(true, ad.videoConfig.muted)
        // Compared by value: skip type SKIP and a timeout of 5 read as a Long.
        assertEquals(UIOptions.SkipButton(UIOptions.SkipButton.SkipButtonType.SKIP, 5L), ad.uiOptions!!.video.skipButton)
        assertEquals("https://i.test/icon.png", ad.uiOptions!!.video.installButton!!.icon.url)

        // The companion must still be Static after a full write and read, so its type tag has to
        // be written back.
        val again = json.fromJson(FullscreenAd::class.java, json.toJson(FullscreenAd::class.java, ad)) as FullscreenAd.Vast
        assertEquals("https://i.test/c.png",
            (again.vastContent.companion.landscape as VastContent.Companion.Static).resource!!.url)
    }

    @Test
    fun unreadableInputGivesNull() {
        // Each case gives null rather than throwing: an unknown viewType BANNER, an MRAID object
        // missing the common fields, and text that is not JSON.
        assertNull(json.fromJson(FullscreenAd::class.java, """{"viewType":"BANNER",$common}"""))
        assertNull(json.fromJson(FullscreenAd::class.java, """{"viewType":"MRAID","id":"ad-1"}"""))
        assertNull(json.fromJson(FullscreenAd::class.java, "not json"))
    }

    @Test
    fun retrievedAdKeepsItsWireResponse() {
        // A Wire response whose billing field is a ByteString, which has to survive the JSON round
        // trip.
        val response = RequestAdResponse(
            bid_response = BidResponse(exp = 30L, billing = "bill".encodeUtf8()),
            price = Price(raw = 1.25),
            auction = AuctionInfo(id = "auc-1"),
            ad = "<html></html>",
        )
        val ad = RetrievedAd(response, createdAt = 1000L, trackingInfo = TrackingInfo(videoCached = true))

        val again = json.fromJson(RetrievedAd::class.java, json.toJson(RetrievedAd::class.java, ad))!!

        // The whole RetrievedAd, including createdAt and trackingInfo, compares equal after the
        // round trip.
        assertEquals(ad, again)
        // The billing bytes are compared as a ByteString, not as text.
        assertEquals("bill".encodeUtf8(), again.response.bid_response.billing)
    }

    @Test
    fun adapterConfigTakesDefaultTimeoutWhenAbsent() {
        // The VUNGLE entry has no timeout while META sets 5, so one read covers both the default
        // and an explicit value.
        val wrapper = json.fromJson(
            AdaptersConfigWrapper::class.java,
            """{"configs":[{"manifest":"VUNGLE","appId":"app"},{"manifest":"META","timeout":5}]}""",
        )!!

        // This equality with a config built without a timeout shows that the decoded default
        // matches the constructor default.
        assertEquals(AdapterConfig(AdapterManifest.VUNGLE, appId = "app"), wrapper.configs[0])
        assertEquals(AdapterConfig.DEFAULT_INIT_TIMEOUT, wrapper.configs[0].timeout)
        assertEquals(5L, wrapper.configs[1].timeout)
        assertEquals(wrapper, json.fromJson(AdaptersConfigWrapper::class.java,
            json.toJson(AdaptersConfigWrapper::class.java, wrapper)))
    }

    @Test
    fun pendingBillingNoticeRoundTripsWithAndWithoutRevenue() {
        val request = NotifyRequest(
            Instant.ofEpochSecond(1_700_000_000L),
            TrackingParameters(auction = Auction(id = "auc-1"), video_played = true),
            "bill".encodeUtf8(),
        )
        // The same request is stored once with adRevenue 0.5 and once without, so both shapes are
        // covered.
        val withRevenue = BillingRepository.PendingRequestInfo(request, adRevenue = 0.5)
        val cls = BillingRepository.PendingRequestInfo::class.java

        assertEquals(withRevenue, json.fromJson(cls, json.toJson(cls, withRevenue)))
        val withoutRevenue = json.fromJson(cls, json.toJson(cls, BillingRepository.PendingRequestInfo(request)))!!
        // When adRevenue is absent it stays null after the round trip.
        assertNull(withoutRevenue.adRevenue)
        assertEquals("auc-1", withoutRevenue.request.tracking.auction.id)
    }

    @Test
    fun errorReportFromThrowableIsWrittenInReportFormat() {
        val cause = IllegalArgumentException("bad value")
        val event = SentryEvent.fromThrowable(
            IllegalStateException("load failed", cause),
            message = "Ad load failed",
            level = SentryLevel.ERROR,
            user = SentryUser("user-1"),
            contexts = SentryContexts(mapOf("os" to mapOf("name" to "Android"))),
        )

        val text = json.toJson(SentryEvent::class.java, event)

        // The level is written in lowercase as "error", although the enum constant is ERROR.
        assertTrue(text, text.contains("\"level\":\"error\""))
        // The exception is written with its simple class name as type, its message as value and
        // its package as module, as adjacent keys in that order.
        assertTrue(text, text.contains("\"type\":\"IllegalStateException\",\"value\":\"load failed\",\"module\":\"java.lang\""))
        // The event id is written under the key event_id.
        assertTrue(text, text.contains("\"event_id\":\"${event.eventId}\""))
        val again = json.fromJson(SentryEvent::class.java, text)!!
        assertEquals(event, again)
        // After reading back, the cause chain is listed outermost first, one entry per throwable.
        assertEquals(listOf("IllegalStateException", "IllegalArgumentException"),
            again.sentryException!!.values.map { it.type })
    }
}
