/*
 * Tests of the ad SDK's start-up from its public API: config fetch from the config server
 * stand-in, mediation set-up (PRIVONOR, not-implemented and timed-out adapters), calls made before
 * initialization, privacy flags, user settings, PrivonorAds initialization, the environment
 * listener, the saved adapter config and a third-party adapter's bid extra.
 */
package io.privonor.wave.init

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import io.privonor.wave.AdException
import io.privonor.wave.Environment
import io.privonor.wave.ServiceRegistry
import io.privonor.wave.SharedPrefs
import io.privonor.wave.ad.AdType
import io.privonor.wave.api.config.service.v1.RemoteAdapterConfig
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.debug.PrivonorWaveDebug
import io.privonor.wave.dsp.ads.PrivonorAds
import io.privonor.wave.dsp.ads.PrivonorAdsException
import io.privonor.wave.dsp.ads.PrivonorAdsInitializationListener
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.AdapterRequestExtra
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreference
import io.privonor.wave.mediation.adapter.AdapterState
import io.privonor.wave.mediation.adapter.config.AdaptersConfigWrapper
import io.privonor.wave.mediation.adapter.init.AdapterInitializationException
import io.privonor.wave.mediation.adapters.pangle.PangleAdapterInitializer
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorInitializationListener
import io.privonor.wave.sdk.PrivonorUserProfile
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.sdk.UserAcquisitionParameters
import io.privonor.wave.threading.cpuExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.wave.ConfigServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Before each test, setUp starts a fresh ConfigServer, clears the registry and points the app's
 * metadata at the server, so every initialization reads its config from there.
 */
@RunWith(RobolectricTestRunner::class)
class WaveInitTest {
    /**
     * Records the config requests it receives, and setAdapterConfigs chooses the adapter list it
     * answers with.
     */
    private val server = ConfigServer()
    private lateinit var app: Application

    /**
     * The fields are volatile because callbacks may come from other threads while the test polls
     * them. Success is also asserted to arrive on the main looper.
     */
    private class InitListener : PrivonorInitializationListener {
        @Volatile
        var succeeded = false

        @Volatile
        var error: AdException? = null

        override fun onInitializationSuccess() {
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            succeeded = true
        }

        override fun onInitializationFailed(error: AdException) {
            this.error = error
        }
    }

    @Before
    fun setUp() {
        server.start()
        // Clears the registry so no initialization or state carries over from an earlier test.
        ServiceRegistry.reset()
        app = RuntimeEnvironment.getApplication()
        pointAt(server.url)
        // The Pangle initializer keeps its state in static fields, so it is reset for each test.
        PangleAdapterInitializer.answers = true
        PangleAdapterInitializer.preferences.clear()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun pointAt(url: String?) {
        // A null url removes all metadata, so BASE_URL_KEY is absent and the default environment
        // applies.
        app.applicationInfo.metaData = url?.let { Bundle().apply { putString(Environment.BASE_URL_KEY, it) } }
    }

    /**
     * The app_id is derived from the name, for example "app-VUNGLE".
     */
    private fun remote(name: AdvancedBidding, timeout: Long? = null) =
        RemoteAdapterConfig(name = name, app_id = "app-$name", init_timeout = timeout)

    /**
     * Posts a task to cpuExecutor and waits up to 5 seconds for it to run. Tests call it after API
     * calls whose work goes to that executor.
     */
    private fun awaitCpu() {
        val latch = CountDownLatch(1)
        cpuExecutor { latch.countDown() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
    }

    /**
     * Each round runs the pending main-looper tasks, then sleeps 10 ms, and fails after 10 s.
     * Callbacks posted to the main thread only run when idle() drains them.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Initializes with the hashed user id "hashed-1" and requires success rather than an error.
     */
    private fun initialized(): InitListener {
        val listener = InitListener()
        PrivonorWave.initialize(app, "hashed-1", listener)
        awaitMain { listener.succeeded || listener.error != null }
        assertTrue(listener.succeeded)
        return listener
    }

    private fun state(manifest: AdapterManifest, type: AdType) =
        ServiceRegistry.instance.adapterStateHolder.getAdapterState(manifest, type)

    @Test
    fun initializeFetchesConfigStartsPrivonorAndReportsSuccess() {
        initialized()

        // Exactly one config request was made, carrying the hashed user id and the package name.
        val request = server.requests.single()
        assertEquals("hashed-1", request.hashed_user_id)
        assertEquals(app.packageName, request.package_name)
        assertTrue(PrivonorWave.isInterstitialAdAvailable("none").not())
        assertTrue(state(AdapterManifest.PRIVONOR, AdType.INTERSTITIAL) is AdapterState.Available)
        // With no adapters listed by the server, the saved config holds only PRIVONOR.
        val saved = ServiceRegistry.instance.prefs
            .get("io.privonor.wave.ADAPTERS_CONFIG_KEY", AdaptersConfigWrapper::class.java)
        assertEquals(listOf(AdapterManifest.PRIVONOR), saved?.configs?.map { it.manifest })
    }

    @Test
    fun adapterWithoutInitializerFailsNotImplemented() {
        server.setAdapterConfigs(listOf(remote(AdvancedBidding.VUNGLE)))
        val listener = InitListener()
        // Passes a null user id plus a flag, and waits only for success, so a failure would end in
        // the timeout.
        PrivonorWave.initialize(app, null, true, listener)
        awaitMain { listener.succeeded }

        // VUNGLE has no initializer class here, so its state is the NotImplemented initialization
        // error.
        assertEquals(
            AdapterState.InitializationError(AdapterInitializationException.NotImplemented),
            state(AdapterManifest.VUNGLE, AdType.INTERSTITIAL)
        )
    }

    @Test
    fun adapterThatDoesNotAnswerFailsTimeout() {
        // The Pangle double never answers, so with a 100 ms init_timeout initialization still
        // succeeds. The adapter's state, checked here for BANNER, is Timeout.
        PangleAdapterInitializer.answers = false
        server.setAdapterConfigs(listOf(remote(AdvancedBidding.PANGLE, timeout = 100)))
        initialized()

        assertEquals(
            AdapterState.InitializationError(AdapterInitializationException.Timeout),
            state(AdapterManifest.PANGLE, AdType.BANNER)
        )
    }

    @Test
    fun callsBeforeInitializationWaitForIt() {
        // Before initialization this returns false rather than throwing.
        assertFalse(PrivonorWave.isRewardedAdAvailable("p"))
        var showError: AdException? = null
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        PrivonorWave.showInterstitialAd(activity, "p", object : PrivonorAdShowListener {
            override fun onError(error: AdException) {
                showError = error
            }
            override fun onAdShown() {}
            override fun onAdClicked() {}
            override fun onAdClosed() {}
        })
        PrivonorWave.setUserId("user-1")
        PrivonorWave.setUserProfile(PrivonorUserProfile(1990, "f"))
        PrivonorWave.setUAParameters(UserAcquisitionParameters("store", "spring"))
        PrivonorWave.updateWrapper("unity", "2.0")
        awaitCpu()
        shadowOf(Looper.getMainLooper()).idle()
        // After the CPU work and the main-looper callbacks have run, the show has failed with "Not
        // initialized", and no user id has been applied yet.
        assertEquals("Not initialized", showError?.message)
        assertEquals(null, ServiceRegistry.instance.users.userId)

        val listener = InitListener()
        // Initializes without a listener and attaches one afterwards, and success still reaches
        // it.
        PrivonorWave.initialize(app, false)
        PrivonorWave.setInitializationListener(listener)
        awaitMain { listener.succeeded }

        // Values set before initialization are applied once it completes.
        val user = ServiceRegistry.instance.users.toUser()
        assertEquals("user-1", user.user_id)
        assertEquals("unity", user.wrapper)
        assertEquals("2.0", user.wrapper_version)
        assertTrue(user.profile!!.contains("1990"))
        assertTrue(user.ua_parameters!!.contains("spring"))
        // The user id is also sent as the X-User-Id header.
        assertEquals("user-1", ServiceRegistry.instance.headers.values()["X-User-Id"])
    }

    @Test
    fun privacyFlagsAreStoredPersistedAndPassedToAdapters() {
        server.setAdapterConfigs(listOf(remote(AdvancedBidding.PANGLE)))
        // COPPA set through PrivonorAds before initialization still ends up in the privacy state.
        PrivonorAds.setCOPPA(true)
        initialized()

        PrivonorWave.setDoNotSell(true)
        PrivonorWave.setHasUserConsent(true)
        awaitCpu()
        // This is the latest preference Pangle received after both setters. isGDPR stays null
        // because it was never set.
        assertEquals(
            AdapterPrivacyPreference(isConsented = true, isGDPR = null, ccpaString = "1YY-"),
            PangleAdapterInitializer.preferences.last()
        )
        assertTrue(ServiceRegistry.instance.privacy.toPrivacy().coppa == true)

        // After a reset and a fresh attach, all three flags are read back from storage.
        ServiceRegistry.reset()
        ServiceRegistry.instance.attach(app)
        val restored = ServiceRegistry.instance.privacy.toPrivacy()
        assertEquals(Triple(true, true, true), Triple(restored.has_user_consent, restored.coppa, restored.do_not_sell))
    }

    @Test
    fun privonorAdsInitializeReportsSuccess() {
        var succeeded = false
        PrivonorAds.initialize(app, "sdk-hash", object : PrivonorAdsInitializationListener {
            override fun onInitializationSucceeded() {
                succeeded = true
            }
            override fun onInitializationFailed(error: PrivonorAdsException) {}
        })
        awaitMain { succeeded }
        // The sdk hash passed to PrivonorAds is sent as the X-Sdk-Hash header.
        assertEquals("sdk-hash", ServiceRegistry.instance.headers.values()["X-Sdk-Hash"])
    }

    @Test
    fun environmentListenerGetsCurrentAndLaterEnvironmentOnMainThread() {
        pointAt(null)
        ServiceRegistry.instance.attach(app)
        val received = mutableListOf<Pair<String, String>>()
        // The listener first receives the current environment. A later attach with a different
        // base URL delivers a second pair, on the main thread.
        PrivonorWaveDebug.listenToEnvironmentChange {
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            received += it
        }
        awaitMain { received.isNotEmpty() }

        ServiceRegistry.reset()
        pointAt(server.url)
        ServiceRegistry.instance.attach(app)
        awaitMain { received.size == 2 }
        // Without metadata the environment is "production". With the server's URL it is "custom"
        // paired with that URL.
        assertEquals(listOf("production" to "https://api.privonor.io", "custom" to server.url), received)
    }

    @Test
    fun savedAdapterConfigIsUsedAfterRestart() {
        server.setAdapterConfigs(listOf(remote(AdvancedBidding.VUNGLE)))
        initialized()
        // The server is stopped, so the second initialization cannot fetch the config and must use
        // the one saved by the first.
        server.stop()

        ServiceRegistry.reset()
        initialized()
        assertEquals(
            AdapterState.InitializationError(AdapterInitializationException.NotImplemented),
            state(AdapterManifest.VUNGLE, AdType.BANNER)
        )
    }

    @Test
    fun savedEmptyAdapterConfigStillEndsInitialization() {
        // An empty config list is written straight into the SDK's preferences file before
        // initialization. Initialization must then end with this error instead of waiting forever.
        app.getSharedPreferences(SharedPrefs.FILE_NAME, Context.MODE_PRIVATE).edit()
            .putString("io.privonor.wave.ADAPTERS_CONFIG_KEY", """{"configs":[]}""").commit()
        val listener = InitListener()
        PrivonorWave.initialize(app, "hashed-1", listener)
        awaitMain { listener.error != null }
        assertEquals("No adapter could be started", listener.error?.message)
    }

    @Test
    fun thirdPartyBidCarriesTheConfigExtraAsItsPlacement() {
        // The remote config gives Pangle the extra "pangle-slot".
        server.setAdapterConfigs(listOf(RemoteAdapterConfig(name = AdvancedBidding.PANGLE, extra = "pangle-slot")))
        initialized()

        var extras: Map<AdapterManifest, AdapterRequestExtra>? = null
        // The extras arrive through a callback, so the test waits for them.
        ServiceRegistry.instance.mediationAdRequestExtraProvider.provide(AdType.INTERSTITIAL) { extras = it }
        awaitMain { extras != null }
        // The Pangle entry pairs the bid token from its initializer with the config's extra.
        assertEquals(mapOf(AdapterManifest.PANGLE to AdapterRequestExtra(PangleAdapterInitializer.BID_TOKEN, "pangle-slot")), extras)
    }
}
