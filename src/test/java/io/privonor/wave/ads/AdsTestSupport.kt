/*
 * Test support for the ad loading, showing, banner and billing tests: the ad server and billing
 * tracker stand-ins on one base URL, an SDK initialized against them, waits that idle the main
 * looper, and listeners (loads, shows, banners, impressions) that record what they hear.
 */
package io.privonor.wave.ads

import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import io.privonor.wave.AdException
import io.privonor.wave.Environment
import io.privonor.wave.ServiceRegistry
import io.privonor.wave.sdk.PrivonorAdImpression
import io.privonor.wave.sdk.PrivonorAdListener
import io.privonor.wave.sdk.PrivonorImpressionDataListener
import io.privonor.wave.sdk.PrivonorInitializationListener
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.threading.cpuExecutor
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.wave.AdServer
import stubs.wave.BillingTracker
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Create one per test: start in setup and stop in teardown.
 */
internal class WaveStandIns {
    val adServer = AdServer()
    val billing = BillingTracker()
    /**
     * Robolectric's application, shared by both servers' configuration and the SDK.
     */
    val app: Application = RuntimeEnvironment.getApplication()

    /** Starts the stand-ins, points the SDK at them and starts it (PrivonorWave). */
    fun start(initialize: Boolean = true) {
        // The order matters: the server must run before its URL is read, and billing is mounted on
        // the same server so that one base URL serves both.
        adServer.start()
        billing.mountOn(adServer)
        ServiceRegistry.reset()
        // Replaces the whole meta-data bundle, dropping any keys set on it earlier.
        app.applicationInfo.metaData = Bundle().apply { putString(Environment.BASE_URL_KEY, adServer.url) }
        // the stand-in's placeholder video counts as a video file once cached
        val cached = File(File(app.cacheDir, "privonor_wave_ads"), sha256(adServer.videoUrl))
        // The path is the privonor_wave_ads directory in the cache dir plus the hex SHA-256 of the
        // video URL. Robolectric's retriever reports has-video only for that exact path.
        ShadowMediaMetadataRetriever.addMetadata(cached.path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        // Passing false leaves the SDK configured but not initialized.
        if (initialize) {
            // done is set by the success callback. awaitMain idles the main looper until that
            // callback has run. A failed initialization throws inside the callback.
            var done = false
            PrivonorWave.initialize(app, "hashed-user", object : PrivonorInitializationListener {
                override fun onInitializationSuccess() {
                    done = true
                }

                override fun onInitializationFailed(error: AdException) {
                    throw AssertionError(error)
                }
            })
            awaitMain { done }
        }
    }

    fun stop() {
        adServer.stop()
    }

    /**
     * Fetched on each use rather than cached.
     */
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var network: NetworkInfo? = null

    @Suppress("DEPRECATION")
    fun offline() {
        // Remembers the active network so that online() can restore it. Calling online() without a
        // prior offline() sets the active network to null.
        network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    fun online() {
        shadowOf(connectivity).setActiveNetworkInfo(network)
    }

    /**
     * Each byte becomes two lower-case hex digits, so the 32-byte digest gives a 64-character
     * name.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/**
 * Checks the condition before each round. Each round idles the main looper and sleeps 10 ms, and
 * the wait fails with "timed out" after 10 s.
 */
internal fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits until every task queued on the cpu executor so far has run, then idles the main looper. */
internal fun awaitCpu() {
    val latch = CountDownLatch(1)
    cpuExecutor { latch.countDown() }
    // The latch task waits up to 5 s. Afterwards the main looper is idled, so results those tasks
    // posted to the main thread are delivered.
    assertTrue(latch.await(5, TimeUnit.SECONDS))
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * loaded collects every placement id reported as loaded, and error keeps the last failure. done is
 * true once either has happened.
 */
internal class RecordingAdListener : PrivonorAdListener {
    val loaded = mutableListOf<String>()
    var error: AdException? = null

    override fun onAdLoaded(placementId: String) {
        loaded += placementId
    }

    override fun onAdLoadFailed(placementId: String, error: AdException) {
        this.error = error
    }

    val done get() = loaded.isNotEmpty() || error != null
}

/**
 * calls records callbacks in the order they arrive. An error is logged in calls as well as kept in
 * error.
 */
internal class RecordingShowListener : PrivonorRewardedAdShowListener {
    val calls = mutableListOf<String>()
    var error: AdException? = null

    override fun onAdShown() {
        calls += "shown"
    }

    override fun onAdClicked() {
        calls += "clicked"
    }

    override fun onAdClosed() {
        calls += "closed"
    }

    override fun onError(error: AdException) {
        this.error = error
        calls += "error"
    }

    override fun onUserRewarded() {
        calls += "rewarded"
    }
}

/**
 * Only the last load outcome is kept: a flag for success and the error for failure.
 */
internal class RecordingBannerListener : PrivonorBannerAdListener {
    var loaded = false
    var error: AdException? = null

    override fun onBannerAdLoaded() {
        loaded = true
    }

    override fun onBannerAdLoadFailed(error: AdException) {
        this.error = error
    }
}

/** Records each impression as "placement bidder app-id type". */
internal class RecordingImpressions : PrivonorImpressionDataListener {
    /**
     * Copy-on-write, because impressions may be delivered off the test thread while the test reads
     * them.
     */
    val impressions = CopyOnWriteArrayList<String>()

    override fun onImpression(impression: PrivonorAdImpression) {
        impressions += with(impression) { "$placementId $bidderName $appId $type" }
    }
}
