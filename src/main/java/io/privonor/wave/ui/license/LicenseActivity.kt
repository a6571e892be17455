/*
 * Shows the library license page in a WebView. onCreate inflates the binding and applies insets to
 * the root view. It then sets up the WebView with JavaScript, database storage, autoplay without a
 * gesture and cache-first loading, and loads the page. The WebViewClient keeps URLs containing
 * "vendor" inside the WebView and passes any other non-blank URL to UrlLauncher.
 */
package io.privonor.wave.ui.license

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import io.privonor.wave.ActivityLicenseBinding
import io.privonor.wave.BaseActivity
import io.privonor.wave.UrlLauncher
import io.privonor.wave.ViewUtils

class LicenseActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any other use; a lateinit read before that throws.
     */
    private lateinit var activityLicenseBinding: ActivityLicenseBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activityLicenseBinding = ActivityLicenseBinding.inflate(layoutInflater)
        setContentView(activityLicenseBinding.root)

        with(activityLicenseBinding.root) {
            ViewUtils.applyInsets(this)
        }

        activityLicenseBinding.webView.apply {
            with(settings) {
                javaScriptEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // Serves cached content even when stale and uses the network only when nothing is
                // cached.
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }

            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val uri = request?.url?.toString()

                    // Links outside the vendor's own pages are opened externally
                    return if (!uri.isNullOrBlank() && uri.contains("vendor").not()) {
                        UrlLauncher.open(this@LicenseActivity, uri)
                        // Returning true stops the WebView from loading the URL itself, so the
                        // page stays put.
                        true
                    } else {
                        // Null, blank and vendor URLs reach this branch and load inside the
                        // WebView as usual.
                        false
                    }
                }
            }
            webChromeClient = WebChromeClient()

            loadUrl("https://legal.vendor.example/wave/vendor-android-library-licenses.html")
        }
    }
}
