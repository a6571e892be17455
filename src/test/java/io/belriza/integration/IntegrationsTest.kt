/*
 * Ad-network and Firebase integrations, each from the public BelriZaSdk call through the
 * third-party stand-in to the ad events (or ids) the backend stand-in receives.
 */
package io.belriza.integration

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Looper
import com.adcolony.sdk.AdColonyInterstitialActivity
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.sdk.AppLovinSdk
import com.chartboost.sdk.CBImpressionActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.services.ads.operation.show.ShowModule
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.BannerViewCache
import io.belriza.AppLovinIntegrationType
import io.belriza.BelriZaSdk
import io.belriza.TestBackend
import io.belriza.UserIdSource
import io.belriza.await5
import io.belriza.eventually
import io.privonor.wave.ads.RecordingBannerListener
import io.privonor.wave.ads.WaveStandIns
import io.privonor.wave.ads.awaitMain
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutionException

/**
 * Runs under Robolectric. Several tests idle the main looper after a task completes, so that
 * callbacks queued there run before the test polls the backend.
 */
@RunWith(RobolectricTestRunner::class)
class IntegrationsTest {
    /**
     * Started before each test and stopped after it. Every SDK built by sdk() or backend.build
     * reports to it, and adEvents reads install records from it.
     */
    private val backend = TestBackend()
    /**
     * Collects every log line so that tests can wait for messages such as the dropped ironSource
     * ad unit or the missing Chartboost activity.
     */
    private val logger = RecordingLogger()
    /**
     * Only the Privonor test starts this, but tearDown stops it after every test.
     */
    private val wave = WaveStandIns()

    @Before
    fun setUp() {
        // Must run before any SDK is built, since builds point at this backend.
        backend.start()
        // These third-party entry points are static, so their state is reset here to keep user
        // ids, listeners and pending shows from one test out of the next.
        FirebaseAnalytics.reset()
        IronSource.reset()
        BannerViewCache.reset()
        ShowModule.reset()
    }

    @After
    fun tearDown() {
        // The backend is stopped first, then wave, whether or not a test started wave.
        backend.stop()
        wave.stop()
    }

    /**
     * Each call builds a new SDK that logs to the recording logger. Tests that need extra builder
     * settings call backend.build themselves.
     */
    private fun sdk(): BelriZaSdk = backend.build(backend.builder().setLogger(logger))

    /** Waits for `count` jt_ad events and returns their dimensions, plus "money" as "value currency". */
    private fun adEvents(sdk: BelriZaSdk, count: Int): List<Map<String, String>> {
        // Events are stored per install, so the install instance id is resolved before any
        // polling.
        val id = sdk.installInstanceId.await5()
        var events = emptyList<JSONObject>()
        // Polls until at least count jt_ad events are stored. The exact assertEquals that follows
        // then fails if more arrived, which is how tests prove that an impression was dropped.
        eventually {
            events = backend.server.install(id)?.events.orEmpty().map { it.getJSONObject("event") }
                .filter { it.getString("name") == "jt_ad" }
            events.size >= count
        }
        assertEquals(count, events.size)
        return events.map { e ->
            val dims = e.getJSONObject("dimensions")
            // Flattens the dimensions object into a string map, keeping every key the backend
            // stored.
            val map = dims.keys().asSequence().associateWith { dims.getString(it) }.toMutableMap()
            // Money becomes "value currency". For example, value 0.5 with currency USD gives "0.5
            // USD". Events without money get no "money" key.
            e.optJSONObject("money")?.let { map["money"] = "${it.getDouble("value")} ${it.getString("currency")}" }
            map
        }
    }

    @Test
    fun firebaseIdFromTheBuilderSettingReachesTheBackend() {
        // Turns the Firebase integration on through the builder flag instead of calling
        // integrateWithFirebase.
        val sdk = backend.build(backend.builder().setLogger(logger).setEnableFirebaseIntegration(true))
        // Completing the app instance id task supplies the value that should end up on the install
        // record.
        FirebaseAnalytics.getInstance(backend.app).completeAppInstanceId("fb-instance-1")
        shadowOf(Looper.getMainLooper()).idle()
        // Polls the backend until the install record carries the completed id.
        eventually { backend.server.install(sdk.installInstanceId.await5())?.firebaseAppInstanceId == "fb-instance-1" }
    }

    @Test
    fun failedFirebaseTaskRejectsTheFuture() {
        // Calls integrateWithFirebase directly and keeps the future it returns, so the test can
        // check how that future ends.
        val future = sdk().integrateWithFirebase()
        // Fails the app instance id task instead of completing it.
        FirebaseAnalytics.getInstance(backend.app).failAppInstanceId(IllegalStateException("no id"))
        shadowOf(Looper.getMainLooper()).idle()
        // runCatching keeps the failure as a value. Rejection of the future surfaces from await5
        // as an ExecutionException.
        val e = runCatching { future.await5() }.exceptionOrNull()
        assertTrue(e is ExecutionException)
    }

    @Test
    fun ironSourceImpressionsOfEachAdUnitAreForwardedInUsd() {
        val sdk = sdk()
        sdk.integrateWithIronSource("user-7")
        // The user id given to integrateWithIronSource is handed straight to IronSource.
        assertEquals("user-7", IronSource.getUserId())
        // The arguments in order are ad unit, network, placement, test group, segment, instance
        // name and revenue, as the expected map below shows.
        IronSource.onImpression(ImpressionData("banner", "admob", "home", "A", "whales", "inst-1", 0.5))
        IronSource.onImpression(ImpressionData("interstitial", "meta", "level_end", null, null, null, 0.0021))
        // The revenue here is null, and it still produces money of "0.0 USD", as the last
        // assertion checks.
        IronSource.onImpression(ImpressionData("rewarded_video", "unity", "shop", null, null, null, null))
        val events = adEvents(sdk, 3)
        // "rewarded_video" is stored as the ad unit "rewarded", while banner and interstitial keep
        // their names.
        assertEquals(listOf("banner", "interstitial", "rewarded"), events.map { it["jt_ad_unit"] })
        assertEquals(
            mapOf("jt_action" to "impression", "jt_ad_network" to "admob", "jt_ad_placement" to "home",
                "jt_ad_sdk" to "ironsource", "jt_ad_segment" to "whales", "jt_ad_unit" to "banner",
                "jt_ad_test_group" to "A", "jt_ad_instance_name" to "inst-1", "money" to "0.5 USD"),
            events[0])
        assertEquals("0.0 USD", events[2]["money"])
    }

    @Test
    fun ironSourceUnknownAdUnitIsDroppedAndLogged() {
        val sdk = sdk()
        sdk.integrateWithIronSource("user-7")
        // offerwall is not a known ad unit, so no event is sent for it. The exact count of one in
        // adEvents proves only the banner arrived.
        IronSource.onImpression(ImpressionData("offerwall", "admob", "home", null, null, null, 1.0))
        IronSource.onImpression(ImpressionData("banner", "admob", "home", null, null, null, 1.0))
        assertEquals("banner", adEvents(sdk, 1)[0]["jt_ad_unit"])
        // The logged line carries the rejected unit in its adUnit field.
        assertEquals("offerwall", logger.await("Ironsource event contained invalid ad unit").fields["adUnit"])
    }

    @Test
    fun ironSourceFromTheBuilderSettingRunsOnceWithTheUserId() {
        // The builder setting with UserIdSource.USER_ID takes the id from setUserId, here "first".
        val sdk = backend.build(backend.builder().setLogger(logger).setUserId("first")
            .setEnableIronSourceIntegration(true, UserIdSource.USER_ID))
        // The builder-driven integration completes asynchronously, so the test waits for both the
        // user id and the impression listener.
        eventually { IronSource.getUserId() == "first" && IronSource.hasImpressionDataListener() }
        sdk.integrateWithIronSource("second")
        // A later integrateWithIronSource call leaves the id from the builder in place.
        assertEquals("first", IronSource.getUserId())
        IronSource.onImpression(ImpressionData("banner", "admob", "home", null, null, null, 1.0))
        // Exactly one event is expected from one impression.
        adEvents(sdk, 1)
    }

    @Test
    fun appLovinFullscreenActivityIsReportedWhenShown() {
        val sdk = sdk()
        // The APP_LOVIN type is passed with an empty second argument.
        sdk.integrateWithAppLovin(AppLovinIntegrationType.APP_LOVIN, "")
        // Creating the fullscreen activity alone produces the event. No ad is loaded or shown
        // through AppLovin.
        Robolectric.buildActivity(AppLovinFullscreenActivity::class.java).create()
        val event = adEvents(sdk, 1)[0]
        assertEquals("appLovin", event["jt_ad_sdk"])
        assertEquals("interstitial", event["jt_ad_unit"])
    }

    @Test
    fun appLovinMaxRevenueMessagesAreForwardedUntilShutdown() {
        val sdk = sdk()
        // await5 waits for the MAX integration to finish, so the subscriber exists before any
        // message is published.
        sdk.integrateWithAppLovin(AppLovinIntegrationType.APP_LOVIN_MAX, UserIdSource.INSTALL_INSTANCE_ID).await5()
        // With INSTALL_INSTANCE_ID, the install instance id becomes AppLovin's user identifier.
        assertEquals(sdk.installInstanceId.await5(), AppLovinSdk.getInstance(backend.app).settings.userIdentifier)
        val communicator = AppLovinCommunicator.getInstance(backend.app)
        // Publishes one revenue message on the "max_revenue_events" topic, with the placement
        // derived from the format, for example "p-INTER".
        fun post(format: String, revenue: Double) = communicator.publish(AppLovinCommunicatorMessage(Bundle().apply {
            putDouble("revenue", revenue)
            putString("network_name", "APPLOVIN_NETWORK")
            putString("network_placement", "p-$format")
            putString("ad_format", format)
            putString("max_ad_unit_id", "unit-1")
        }, "max_revenue_events"))
        // A negative revenue and an unknown format such as CAROUSEL yield no event. The events
        // list therefore holds only the seven formats that follow.
        post("INTER", -1.0)
        post("CAROUSEL", 1.0)
        val formats = listOf("BANNER", "MREC", "INTER", "REWARDED", "REWARDED_INTER", "APP_OPEN", "NATIVE")
        formats.forEach { post(it, 0.01) }
        val events = adEvents(sdk, formats.size)
        // Each MAX format maps to a lower-case unit. For example, INTER becomes "interstitial" and
        // REWARDED_INTER becomes "rewarded_interstitial".
        assertEquals(listOf("banner", "mrec", "interstitial", "rewarded", "rewarded_interstitial", "app_open", "native"),
            events.map { it["jt_ad_unit"] })
        assertEquals("p-INTER", events[2]["jt_ad_placement"])
        assertEquals("0.01 USD", events[2]["money"])
        // shutdown must remove the subscription, so that no messages are forwarded afterwards.
        assertTrue(communicator.hasSubscriber("max_revenue_events"))
        sdk.shutdown()
        assertFalse(communicator.hasSubscriber("max_revenue_events"))
    }

    @Test
    fun chartboostImpressionActivityDeclaredInTheAppIsReported() {
        // Declares the Chartboost activity in the app's package info. The next test shows that
        // integration is refused without this declaration.
        shadowOf(backend.app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = CBImpressionActivity::class.java.name
            packageName = backend.app.packageName
        })
        val sdk = sdk()
        sdk.integrateWithChartboost()
        // Creating the declared activity is what gets reported.
        Robolectric.buildActivity(CBImpressionActivity::class.java).create()
        assertEquals("chartboost", adEvents(sdk, 1)[0]["jt_ad_sdk"])
    }

    @Test
    fun chartboostWithoutItsActivityIsNotIntegrated() {
        sdk().integrateWithChartboost()
        // Nothing is declared here, so the test only waits for the failure log line.
        logger.await("Failed to find Chartboost impression activity")
    }

    @Test
    fun adColonyInterstitialActivityIsReported() {
        val sdk = sdk()
        sdk.integrateWithAdColony()
        // Creating the AdColony activity is enough to produce an "adColony" event.
        Robolectric.buildActivity(AdColonyInterstitialActivity::class.java).create()
        assertEquals("adColony", adEvents(sdk, 1)[0]["jt_ad_sdk"])
    }

    @Test
    fun unityBannerLoadsAndShowCompletionsAreReported() {
        val sdk = sdk()
        sdk.integrateWithUnityAds()
        // Loading a banner view produces a "banner" event whose placement is the view's id and
        // which has no impression state.
        val banner = BannerView("banner_a")
        banner.load()
        assertTrue(banner.isLoaded)
        // Each completed show produces an "impression" event, with the completion state in lower
        // case, such as COMPLETED becoming "completed".
        ShowModule.getInstance().show("video")
        ShowModule.completeShow("video", UnityAdsShowCompletionState.COMPLETED)
        ShowModule.getInstance().show("rewarded")
        ShowModule.completeShow("rewarded", UnityAdsShowCompletionState.SKIPPED)
        val events = adEvents(sdk, 3)
        assertEquals(listOf("banner", "impression", "impression"), events.map { it["jt_ad_unit"] })
        assertEquals(listOf("banner_a", "video", "rewarded"), events.map { it["jt_ad_placement"] })
        assertEquals(listOf(null, "completed", "skipped"), events.map { it["jt_impression_state"] })
    }

    @Test
    fun shownPrivonorAdReachesTheBackendAsAnImpression() {
        // Starts the Privonor ad server and initializes Privonor against it before the BelriZa SDK
        // is built.
        wave.start()
        // The application meta-data gets the BelriZa base URL so that the SDK built next reports
        // to this backend.
        backend.app.applicationInfo.metaData.putString("io.belriza.BASE_URL", backend.server.url)
        val sdk = sdk()
        // The test waits for the start log line before any Privonor ad is loaded, so that the
        // loaded banner's impression is reported.
        logger.await("BelriZa SDK started")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = RecordingBannerListener()
        PrivonorWave.loadBannerAd(activity, "banner-7", PrivonorBannerConfig(PrivonorBannerSize.MREC), banner)
        // awaitMain idles the main looper while it waits, so the load callback can arrive.
        awaitMain { banner.loaded }
        PrivonorWave.showBannerAd("banner-7")
        shadowOf(Looper.getMainLooper()).idle()

        // The Privonor impression is reported with the network in upper case and the app package
        // as the bundle id.
        assertEquals(
            mapOf("jt_action" to "impression", "jt_ad_sdk" to "privonor", "jt_ad_unit" to "banner", "jt_ad_network" to "PRIVONOR",
                "jt_ad_placement" to "banner-7", "jt_ad_bundle_id" to backend.app.packageName),
            adEvents(sdk, 1)[0])
    }
}
