/*
 * The licence page under Robolectric: it loads the licence page in its WebView, keeps "vendor"
 * links inside and hands any other link to UrlLauncher.
 */
package io.privonor.wave.ui

import android.content.Intent
import android.webkit.WebView
import io.privonor.wave.R
import io.privonor.wave.ui.license.LicenseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {
    @Test
    fun loadsLicencePageKeepingVendorLinksInside() {
        val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        // The shadow hands back the client the activity installed, so the test can ask it directly
        // how a tapped link would be handled, with no real navigation.
        val client = shadowOf(webView).webViewClient

        assertTrue(shadowOf(webView).lastLoadedUrl.contains("licenses"))
        // false means the WebView keeps loading the link itself, so no activity may start, which
        // the next line checks.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestAds.webRequest("https://legal.vendor.example/other.html")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // true means the activity took the link over: it started an ACTION_VIEW intent carrying
        // the exact URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestAds.webRequest("https://opensource.test/license")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://opensource.test/license", started.dataString)
    }
}
