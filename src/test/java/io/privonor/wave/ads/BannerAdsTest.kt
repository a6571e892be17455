/*
 * Tests of banners: PrivonorWave's banner calls (load at the config's edge, show, hide, destroy,
 * auto refresh, no fill) and PrivonorBannerLayout from XML attributes, with its own failures.
 */
package io.privonor.wave.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import io.privonor.wave.BannerAdService
import io.privonor.wave.R
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.sdk.banner.ui.PrivonorBannerLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Every test starts with an initialized SDK and a resumed activity whose content view receives
 * banner containers.
 */
@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {
    private val standIns = WaveStandIns()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Starts the servers and initializes the SDK before the activity is built.
        standIns.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // refreshIntervalMs is static, so the shortened interval from the refresh test is restored
        // to 30 s for later tests.
        BannerAdService.refreshIntervalMs = 30_000L
        standIns.stop()
    }

    private val content: ViewGroup get() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * Returns the first FrameLayout in the content view whose first child is a WebView, or null
     * when no banner is attached.
     */
    private fun bannerContainer(): FrameLayout? = (0 until content.childCount).map { content.getChildAt(it) }
        .filterIsInstance<FrameLayout>().firstOrNull { it.childCount > 0 && it.getChildAt(0) is WebView }

    /**
     * Waits until either load callback arrives.
     */
    private fun loadBanner(placementId: String, config: PrivonorBannerConfig): RecordingBannerListener {
        val listener = RecordingBannerListener()
        PrivonorWave.loadBannerAd(activity, placementId, config, listener)
        awaitMain { listener.loaded || listener.error != null }
        return listener
    }

    @Test
    fun bannerLoadsAtTheConfigEdgeAndIsShownHiddenAndDestroyed() {
        val listener = loadBanner("banner-1", PrivonorBannerConfig(PrivonorBannerSize.MREC, PrivonorBannerPosition.TOP))

        assertTrue(listener.loaded)
        // single() also proves that exactly one ad request was sent.
        val request = standIns.adServer.getRequests().single()
        assertEquals(PlacementType.BANNER, request.placement_type)
        // MREC is requested as 300 by 250.
        assertEquals(300, request.width)
        assertEquals(250, request.height)
        val container = bannerContainer()!!
        // Only the vertical bits of the gravity are compared, so any horizontal gravity is
        // ignored.
        assertEquals(Gravity.TOP, (container.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
        val banner = container.getChildAt(0)
        val density = activity.resources.displayMetrics.density
        // The view is sized in pixels as dp times density, truncated. For example, at density 2.0
        // it is 600 by 500.
        assertEquals((300 * density).toInt(), banner.layoutParams.width)
        assertEquals((250 * density).toInt(), banner.layoutParams.height)
        // A loaded banner stays hidden until it is shown.
        assertEquals(View.GONE, banner.visibility)

        PrivonorWave.showBannerAd("banner-1")
        awaitMain { banner.visibility == View.VISIBLE }
        PrivonorWave.hideBannerAd("banner-1")
        awaitMain { banner.visibility == View.GONE }
        PrivonorWave.destroyBannerAd("banner-1")
        // Destroying the banner removes its container from the content view and detaches it.
        awaitMain { bannerContainer() == null }
        assertNull(container.parent)
    }

    @Test
    fun autoRefreshReplacesTheBannerUntilStopped() {
        // A 100 ms interval lets refreshes happen within the wait.
        BannerAdService.refreshIntervalMs = 100L
        loadBanner("banner-2", PrivonorBannerConfig(PrivonorBannerSize.MOBILE_LEADERBOARD))
        val first = bannerContainer()!!.getChildAt(0)
        PrivonorWave.showBannerAd("banner-2")

        PrivonorWave.startBannerAutoRefresh("banner-2")
        // Waits until the container holds a different view instance from the first one.
        awaitMain { bannerContainer()?.getChildAt(0).let { it != null && it !== first } }

        val second = bannerContainer()!!.getChildAt(0)
        assertNotSame(first, second)
        assertEquals(View.VISIBLE, second.visibility)
        // The refresh replaces the view rather than adding a second one, and the new view keeps
        // the shown state.
        assertEquals(1, bannerContainer()!!.childCount)
        PrivonorWave.stopBannerAutoRefresh("banner-2")
        awaitCpu()
        // a refresh already under way may still land
        Thread.sleep(200)
        awaitCpu()
        // Once any in-flight refresh has settled, the request count must stay the same for another
        // 300 ms.
        val requests = standIns.adServer.getRequests().size
        Thread.sleep(300)
        awaitCpu()
        assertEquals(requests, standIns.adServer.getRequests().size)
    }

    @Test
    fun noFillReachesTheBannerListener() {
        // The server answers this placement with no fill.
        standIns.adServer.setNoFill("banner-empty")

        val listener = loadBanner("banner-empty", PrivonorBannerConfig(PrivonorBannerSize.LEADERBOARD))

        assertNotNull(listener.error)
        // A failed load attaches no container.
        assertNull(bannerContainer())
    }

    @Test
    fun layoutFromXmlLoadsItsBannerAndActsOnIt() {
        // Builds the attributes an XML layout would pass, with the size given by name.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.placementId, "layout-1")
            .addAttribute(R.attr.bannerSize, "MREC")
            .build()
        val layout = PrivonorBannerLayout(activity, attrs)
        content.addView(layout)

        val listener = RecordingBannerListener()
        layout.load(listener)
        awaitMain { listener.loaded }
        // After a load, the layout is locked.
        assertTrue(layout.locked)

        val banner = layout.getChildAt(0) as WebView
        assertEquals("layout-1", standIns.adServer.getRequests().single().placement_id)
        // This id change comes while the layout is locked. The show, hide and destroy below still
        // act on the layout-1 banner.
        layout.setBannerPlacementId("ignored-while-locked")
        layout.show()
        awaitMain { banner.visibility == View.VISIBLE }
        layout.hide()
        awaitMain { banner.visibility == View.GONE }
        layout.destroy()
        // Destroying removes the banner view from the layout itself.
        awaitMain { layout.childCount == 0 }
    }

    @Test
    fun layoutWithoutIdOrSizeFails() {
        // Built without attributes, so it has neither a placement id nor a size.
        val layout = PrivonorBannerLayout(activity)
        val listener = RecordingBannerListener()

        // A blank id fails synchronously with an error that names placementId.
        layout.setBannerPlacementId("  ")
        layout.load(listener)
        assertTrue(listener.error!!.message!!.contains("placementId"))

        layout.setBannerPlacementId("layout-2")
        // The same listener is reused. Its error is replaced by one naming bannerSize, because the
        // size is still unset.
        layout.load(listener)
        assertTrue(listener.error!!.message!!.contains("bannerSize"))
        // Neither failed load sent a request to the server.
        assertTrue(standIns.adServer.getRequests().isEmpty())
    }
}
