/*
 * Runs the ad example under Robolectric against the ad server, billing tracker and config server
 * stand-ins and prints each step (README: Examples). It plays the user on the ad screen: lets the
 * video play out and taps close. The class name is outside surefire's test patterns, so
 * `mvn -B test` skips it.
 */
package io.privonor.wave.example

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import io.privonor.wave.Environment
import io.privonor.wave.FullscreenAdController
import io.privonor.wave.dsp.domain.fullscreen.show.ui.WaveAdViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.wave.AdServer
import stubs.wave.BillingTracker
import stubs.wave.ConfigServer
import java.io.File
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val adServer = AdServer().apply { start() }
        val billing = BillingTracker().apply { mountOn(adServer) }
        val config = ConfigServer().apply { mountOn(adServer) }
        app.applicationInfo.metaData = Bundle().apply { putString(Environment.BASE_URL_KEY, adServer.url) }
        // Robolectric reads no video: the stand-in's placeholder video counts as one once cached
        val digest = MessageDigest.getInstance("SHA-256").digest(adServer.videoUrl.toByteArray())
        val video = File(File(app.cacheDir, "privonor_wave_ads"), digest.joinToString("") { "%02x".format(it) })
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        println("> ad server, billing tracker and config server stand-ins at ${adServer.url}; starting AdExampleActivity")

        val activity = Robolectric.buildActivity(AdExampleActivity::class.java).setup().get()
        await { activity.done }
        val banner = activity.window.decorView.findWebView()!!
        await { banner.visibility == View.VISIBLE }
        println("> the banner is on screen (${banner.layoutParams.width}x${banner.layoutParams.height} px)")
        println("> the config server stand-in answered ${config.requests.size} config request(s)")
        println("> the billing tracker stand-in got ${billing.getNotices().size} billing notices")
        adServer.stop()
    }

    /** Waits for the condition, idling the main looper and opening the ad screen the SDK starts. */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "the example did not finish within 20 s" }
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { watch(it) }
            Thread.sleep(10)
        }
    }

    private fun watch(intent: Intent) {
        println("> the ad screen opens a ${intent.getStringExtra(FullscreenAdController.EXTRA_AD_VIEW_TYPE)} ad")
        val screen = Robolectric.buildActivity(WaveAdViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        (screen.binding.videoContainer.getChildAt(0) as? VideoView)?.let {
            println("> the video plays to its end")
            shadowOf(it).onCompletionListener.onCompletion(null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("> the user taps close")
        screen.binding.close.performClick()
    }

    private fun View.findWebView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
        else -> null
    }
}
