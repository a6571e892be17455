/*
 * Draws an MRAID ad: its creative page (the ad's view URL) loads in a WebView filling the screen,
 * links the page opens go to the view model as clicks, and the close button appears after the
 * settings' close countdown, which also earns a rewarded ad's reward.
 */
package io.privonor.wave

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MraidAdView(
    viewModel: AdViewModel,
    binding: WaveAdViewBinding,
    request: AdRequest,
    adSettings: AdSettings,
) : AdView(viewModel, binding, request, adSettings) {
    var webView: WebView? = null
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun initialize() {
        super.initialize()
        binding.mute.visibility = View.GONE

        val view = WebView(context)
        with(view.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                viewModel.onClick(request?.url?.toString())
                return true
            }
        }
        binding.webContainer.addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        ViewUtils.show(binding.webContainer)
        webView = view
    }

    /**
     * An ad without a page fails the show.
     */
    override fun setStatus(status: AdStatus) {
        if (status == AdStatus.Loaded) {
            val url = viewModel.ad?.privonorViewUrl
            if (url.isNullOrEmpty()) {
                viewModel.onError(AdException("MRAID ad has no page"))
                return
            }
            webView?.loadUrl(url)
            startCountdown(adSettings.closeButtonDelayMillis) {
                viewModel.onRewardEarned()
                showClose()
            }
        }
        super.setStatus(status)
    }

    override fun bindStatus(status: AdStatus?) {
        if (status == AdStatus.Closed || status == null) {
            binding.countdownClose.visibility = View.GONE
            webView?.stopLoading()
        }
    }
}
