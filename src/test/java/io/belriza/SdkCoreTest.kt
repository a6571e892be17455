/*
 * Tests of the analytics SDK core (building, lifecycle, events, impressions, ids, purchases)
 * against the backend stand-in.
 */
package io.belriza

import com.android.billingclient.api.TestStore
import io.belriza.integration.RecordingLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {
    private val backend = TestBackend()

    @Before
    fun setUp() {
        backend.start()
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    private fun events(sdk: BelriZaSdk, name: String) =
        backend.installOf(sdk).events.map { it.getJSONObject("event") }.filter { it.getString("name") == name }

    @Test
    fun buildAppliesEverySettingAndRegistersTheSdk() {
        val logger = RecordingLogger()
        val sdk = backend.build(
            backend.builder()
                .setManualStart(false)
                .setUserId("user-1")
                .setTrackingId("ns", "track-1")
                .setFirebaseAppInstanceId("fb-1")
                .setEnableFirebaseIntegration(false)
                .setEnableIronSourceIntegration(false, UserIdSource.INSTALL_INSTANCE_ID)
                .setReAttributionTimeFrame(1000)
                .setInactivityTimeFrame(1000)
                .setReFetchReAttributionDelaySeconds(0)
                .setEnableBroadcastReceiver(false)
                .setLogger(logger)
                .setInstallUncaughtExceptionHandler(false)
                .setAutomaticInAppPurchaseTracking(false)
                .setPlatformType(PlatformType.UNITY)
                .setUrlShortener(object : UrlShortener {})
        )
        // build registers the SDK as the process-wide instance.
        assertSame(sdk, BelriZa.getInstance())
        // Because setManualStart is false, build starts the SDK itself.
        assertTrue(sdk.isRunning)
        logger.await("BelriZa SDK started")
        sdk.publishEvent(JtLoginEvent("login", "email")).await5()
        val install = backend.installOf(sdk)
        assertEquals("user-1", install.userId)
        assertEquals("fb-1", install.firebaseAppInstanceId)
        // PlatformType.UNITY is reported as the platform string "Unity; Android".
        assertEquals("Unity; Android", install.platform)
        val request = install.events.last()
        // The tracking id set on the builder travels in each event request as a namespace and id
        // pair.
        assertEquals("track-1", request.getJSONObject("tracking_id").getString("id"))
        assertEquals("ns", request.getJSONObject("tracking_id").getString("namespace"))
    }

    @Test
    fun invalidIdentifiersAreRejectedByTheBuilder() {
        val builder = backend.builder()
        // Each lambda sets one bad identifier: an empty user id, a blank tracking id with a null
        // namespace, an empty namespace, and an empty Firebase id. The setter must throw
        // InvalidFieldException at once, before any build.
        for (set in listOf<() -> Any>(
            { builder.setUserId("") },
            { builder.setTrackingId(null, "  ") },
            { builder.setTrackingId("", "id") },
            { builder.setFirebaseAppInstanceId("") },
        )) {
            try {
                set()
                fail("expected InvalidFieldException")
            } catch (expected: InvalidFieldException) {
            }
        }
    }

    @Test
    fun startReportsTheAppStartOnceAndStopAndShutdownEndTheSdk() {
        // the app start is one-shot per process; let this test see it
        BelriZa::class.java.getDeclaredField("startInfoTaken").apply { isAccessible = true }
            .let { (it.get(null) as AtomicBoolean).set(false) }
        val logger = RecordingLogger()
        val sdk = backend.build(backend.builder().setManualStart(true).setLogger(logger))
        // With manual start the SDK stays idle until start is called.
        assertFalse(sdk.isRunning)
        sdk.start()
        assertTrue(sdk.isRunning)
        logger.await("app_start")
        // The app start is also published to the backend as a jt_app_start event.
        eventually { events(sdk, "jt_app_start").size == 1 }
        sdk.stop()
        assertFalse(sdk.isRunning)
        // Starting again after stop does not log app_start a second time, because the one-shot
        // flag is already taken.
        sdk.start()
        assertEquals(1, logger.all("app_start").size)
        // shutdown also clears the process-wide instance.
        sdk.shutdown()
        assertFalse(sdk.isRunning)
        assertNull(BelriZa.getInstance())
    }

    @Test
    fun publishedEventsReachTheBackendWithDimensionsValueAndUnit() {
        val sdk = backend.build()
        // no logger set: the default one writes to android.util.Log
        assertTrue(ShadowLog.getLogsForTag("BelriZa").any { it.msg.startsWith("BelriZa SDK started") })
        sdk.publishEvent(AppEvent("custom_event")).await5()
        sdk.publishEvent(JtAdEvent("shown", "b", "i", "n", "p", "s", "seg", "banner", "tg", 2.5, TimeUnitGroup.SECONDS)).await5()
        sdk.publishEvent(JtLoginEvent("login", null)).await5()
        sdk.publishEvent(JtProgressionEvent("complete", "w1", "l2", null, 1200.0, TimeUnitGroup.MILLISECONDS)).await5()
        sdk.publishEvent(JtPurchaseEvent("buy", "gems", "tok", "inapp", 3.0)).await5()
        sdk.publishEvent(JtResourceEvent("earn", "currency", "gold", "g1", 50.0)).await5()

        assertEquals(1, events(sdk, "custom_event").size)
        val ad = events(sdk, "jt_ad").single()
        assertEquals("seg", ad.getJSONObject("dimensions").getString("jt_ad_segment"))
        // The jt_ad event carries nine dimensions, one for each of its nine string arguments.
        assertEquals(9, ad.getJSONObject("dimensions").length())
        assertEquals(2.5, ad.getDouble("value"), 0.0)
        assertEquals("SECONDS", ad.getString("unit"))
        val login = events(sdk, "jt_login").single().getJSONObject("dimensions")
        // A null login method is left out of the dimensions rather than sent as null.
        assertFalse(login.has("jt_method"))
        val progression = events(sdk, "jt_progression").single()
        assertEquals("l2", progression.getJSONObject("dimensions").getString("jt_progression_2"))
        assertEquals("MILLISECONDS", progression.getString("unit"))
        // An event with a value but no unit is sent with unit COUNT.
        assertEquals("COUNT", events(sdk, "jt_purchase").single().getString("unit"))
        assertEquals(50.0, events(sdk, "jt_resource").single().getDouble("value"), 0.0)
    }

    @Test
    fun eventsTheBackendOrTheSdkRejectFailTheFuture() {
        val sdk = backend.build()
        try {
            sdk.publishEvent(AppEvent("Bad Name")).await5()
            fail("expected a rejection")
        } catch (e: ExecutionException) {
            assertEquals(400, (e.cause as ApiErrorException).statusCode)
        }
        // The NaN value is refused inside the SDK before any request, so the cause is
        // InvalidFieldException rather than an API error.
        val nan = AppEvent("timing").apply { setValue(Double.NaN, Unit.SECONDS) }
        try {
            sdk.publishEvent(nan).await5()
            fail("expected a rejection")
        } catch (e: ExecutionException) {
            assertTrue(e.cause is InvalidFieldException)
        }
        assertTrue(backend.installOf(sdk).events.isEmpty())
    }

    @Test
    fun forwardedImpressionsArePublishedAsAdEventsUnlessTheRevenueIsInvalid() {
        val sdk = backend.build()
        val impression = AdImpression(AdUnit.RewardedInterstitial, "ironsource")
            .setBundleId("com.app").setInstanceName("inst").setNetwork("net").setPlacement("level1")
            .setSegmentName("payers").setTestGroup("g2").setRevenue(Money(0.25, "USD"))
        // Only the first impression is accepted; the lowercase currency "usd" and the NaN revenue
        // make forwardAdImpression return false right away.
        assertTrue(sdk.forwardAdImpression(impression))
        assertFalse(sdk.forwardAdImpression(AdImpression("banner", "unity").setRevenue(Money(1.0, "usd"))))
        assertFalse(sdk.forwardAdImpression(AdImpression("banner", "unity").setRevenue(Money(Double.NaN, "USD"))))

        eventually { events(sdk, "jt_ad").isNotEmpty() }
        val event = events(sdk, "jt_ad").single()
        val dimensions = event.getJSONObject("dimensions")
        // AdUnit.RewardedInterstitial is sent as the string rewarded_interstitial.
        assertEquals("rewarded_interstitial", dimensions.getString("jt_ad_unit"))
        assertEquals("ironsource", dimensions.getString("jt_ad_sdk"))
        assertEquals("com.app", dimensions.getString("jt_ad_bundle_id"))
        assertEquals("inst", dimensions.getString("jt_ad_instance_name"))
        assertEquals("net", dimensions.getString("jt_ad_network"))
        assertEquals("level1", dimensions.getString("jt_ad_placement"))
        assertEquals("payers", dimensions.getString("jt_ad_segment"))
        assertEquals("g2", dimensions.getString("jt_ad_test_group"))
        assertEquals(0.25, event.getJSONObject("money").getDouble("value"), 0.0)
        assertEquals("USD", event.getJSONObject("money").getString("currency"))
    }

    @Test
    fun idsAndVersionsAreStableUntilAnonymized() {
        val first = backend.build()
        val id = first.installInstanceId.await5()
        assertTrue(first.setUserId("u-7").await5())
        assertEquals(backend.installOf(first).belrizaUserId, first.belrizaUserId.await5())
        assertEquals(1, first.sdkVersion.major)
        // The test environment yields no advertising id, so it is null.
        assertNull(first.advertiserIdInfo.await5().advertiserId)
        val installedVersion = first.appVersionAtInstall.await5()
        first.shutdown()

        // TestBackend clears preferences only in start, so the second SDK reads back the stored
        // install instance id and the app version at install.
        val second = backend.build()
        assertEquals(id, second.installInstanceId.await5())
        assertEquals(installedVersion.name, second.appVersionAtInstall.await5().name)
        assertTrue(second.anonymize().await5())
        assertTrue(backend.server.install(id)!!.anonymized)
        assertNull(backend.server.install(id)!!.userId)
        assertNotEquals(id, second.installInstanceId.await5())
    }

    @Test
    fun setUserIdRejectsAnEmptyId() {
        val sdk = backend.build()
        try {
            // An id made only of whitespace counts as empty.
            sdk.setUserId(" ").await5()
            fail("expected a rejection")
        } catch (e: ExecutionException) {
            assertTrue(e.cause is InvalidFieldException)
        }
    }

    @Test
    fun purchasesArePublishedWithPriceAndCurrencyWhileTrackingIsOn() {
        val sdk = backend.build(backend.builder().setAutomaticInAppPurchaseTracking(true))
        // TestStore.purchase notifies every connected billing client; the price is in micros, so
        // 1_990_000 becomes 1.99 in the money value.
        TestStore.purchase("gems_100", "token-1", 1_990_000, "EUR")
        eventually { events(sdk, "jt_purchase").isNotEmpty() }
        val event = events(sdk, "jt_purchase").single()
        assertEquals("gems_100", event.getJSONObject("dimensions").getString("jt_product_id"))
        assertEquals(1.99, event.getJSONObject("money").getDouble("value"), 1e-9)
        assertEquals("EUR", event.getJSONObject("money").getString("currency"))

        sdk.setAutomaticInAppPurchaseTracking(false)
        TestStore.purchase("gems_500", "token-2", 4_990_000, "EUR")
        // Publishing and awaiting a marker gives any purchase event from the second sale time to
        // arrive, so the unchanged count shows that tracking is off.
        sdk.publishEvent(AppEvent("marker")).await5()
        assertEquals(1, events(sdk, "jt_purchase").size)
    }

    @Test
    fun anUnknownApiTokenGets401() {
        val sdk = backend.build(backend.builder(token = "wrong"))
        try {
            sdk.publishEvent(AppEvent("custom_event")).await5()
            fail("expected a rejection")
        } catch (e: ExecutionException) {
            assertEquals(401, (e.cause as ApiErrorException).statusCode)
        }
    }

    @Test
    fun awaitSuspendsUntilTheFutureSettlesAndAwaitOrNullGivesUpAfterTheTimeout() = runBlocking {
        val sdk = backend.build(backend.builder().setManualStart(true))
        // await suspends inside runBlocking and yields the same id as the blocking get.
        val id = sdk.installInstanceId.await()
        assertEquals(sdk.installInstanceId.await5(), id)
        // not started, so no attribution comes
        assertNull(sdk.attribution.awaitOrNull(50, TimeUnit.MILLISECONDS))
    }

    @Test
    fun appLovinMaxRevenueDataIsForwardedAsAnImpression() {
        val sdk = backend.build()
        // AppLovin MAX revenue JSON: ad_format INTER becomes the interstitial ad unit,
        // network_name becomes jt_ad_network, and revenue becomes the money value.
        sdk.integrateWithAppLovin(AppLovinIntegrationType.APP_LOVIN_MAX,
            """{"revenue":0.0042,"network_name":"AdMob","network_placement":"p-1","ad_format":"INTER","max_ad_unit_id":"u-1"}""")
        eventually { events(sdk, "jt_ad").isNotEmpty() }
        val event = events(sdk, "jt_ad").single()
        assertEquals("interstitial", event.getJSONObject("dimensions").getString("jt_ad_unit"))
        assertEquals("AdMob", event.getJSONObject("dimensions").getString("jt_ad_network"))
        assertEquals(0.0042, event.getJSONObject("money").getDouble("value"), 0.0)
    }
}
