/*
 * The Wave SDK's own banner adapter: it renders the ad server's banner HTML in a WebView of the
 * banner's size, announces the retrieved ad (which sends its billing notice) and hands the view
 * back. Links the banner opens go to the device's browser.
 */
package io.privonor.wave.dsp.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import io.privonor.wave.AdLogger
import io.privonor.wave.Environment
import io.privonor.wave.ServiceRegistry
import io.privonor.wave.TimeProvider
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.adapter.BannerAdapter
import io.privonor.wave.threading.uiExecutor
import java.util.concurrent.ConcurrentHashMap

/**
 * loadAd checks the answer for HTML on the calling thread. On the ui executor it then makes the
 * WebView, sizes it from the banner size times screen density, and sends link taps to an
 * ACTION_VIEW intent. It loads the HTML and records the view under the ad unit id before it tells
 * the listener. views is what isAdAvailable reads and what destroy empties.
 */
object PrivonorBannerAdapter : BannerAdapter() {

    /**
     * A concurrent map, because entries are written inside the ui executor while isAdAvailable and
     * destroy read it on their callers' threads.
     */
    private val views = ConcurrentHashMap<String, WebView>()

    override fun isAdAvailable(id: String): Boolean = views.containsKey(id)

    override fun loadAd(
        adUnitId: String,
        adLoadConfiguration: MediationAdLoadConfiguration.Banner,
        contextActivity: Activity,
        listener: MediationAdLoadListener.Banner
    ) {
        val html = adLoadConfiguration.payload.ad
        // Null and blank HTML fail at once, without a trip to the ui executor.
        if (html.isNullOrBlank()) {
            listener.onAdLoadFailed(AdapterAdLoadFailureException("The answer holds no banner"))
            return
        }
        uiExecutor {
            // Making a WebView can throw on devices where it is unavailable. The failure goes to
            // the listener and nothing is stored.
            val webView = try {
                WebView(contextActivity)
            } catch (e: Exception) {
                listener.onAdLoadFailed(AdapterAdLoadFailureException("The banner view could not be made", e))
                return@uiExecutor
            }
            // The banner size is in dp: 320 x 50 at density 2.0 gives 640 x 100 pixels, with any
            // fraction cut off by toInt.
            val density = contextActivity.resources.displayMetrics.density
            val size = adLoadConfiguration.size
            webView.layoutParams = FrameLayout.LayoutParams(
                (size.width * density).toInt(),
                (size.height * density).toInt(),
                Gravity.CENTER,
            )
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    open(contextActivity, request.url)
                    // Returning true stops the navigation in the WebView, so the banner keeps its
                    // content while the link opens outside.
                    return true
                }
            }
            webView.loadDataWithBaseURL(Environment.baseUrl(), html, "text/html", "utf-8", null)
            // A second load for the same ad unit replaces the entry; the earlier view is not
            // destroyed here.
            views[adUnitId] = webView
            ServiceRegistry.instance.adStateNotifier.notifyRetrievedAd(
                RetrievedAd(adLoadConfiguration.payload, TimeProvider.now())
            )
            listener.onAdLoaded(webView)
        }
    }

    override fun destroy(adUnitId: String) {
        // The entry goes at once, so isAdAvailable turns false, but the WebView is destroyed on
        // the ui executor because WebView calls belong on its UI thread.
        views.remove(adUnitId)?.let { webView -> uiExecutor { webView.destroy() } }
    }

    private fun open(activity: Activity, uri: Uri) {
        try {
            // When no activity can handle the link, startActivity throws; the tap is then only
            // logged.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            AdLogger.warn(AdLogger.LogCategory.Banner, "Could not open the banner link", "url" to uri)
        }
    }
}
