/*
 * Base of the views that draw a fullscreen ad into the ad screen's binding. It runs the close
 * countdown on the view model's timer (ring with seconds, then a close or skip control), marks the
 * ad shown when its content is on screen, and shows a cached install prompt page at the bottom.
 */
package io.privonor.wave

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

abstract class AdView(
    protected val viewModel: AdViewModel,
    protected val binding: WaveAdViewBinding,
    protected val request: AdRequest,
    protected val adSettings: AdSettings,
) {
    protected val context: Context
        get() = binding.root.context

    private var countdownStart = 0L

    /**
     * Length of the running countdown, null when none runs.
     */
    private var countdownLength: Long? = null
    private var countdownEnd: (() -> Unit)? = null

    open fun initialize() {
        viewModel.viewTimer.listener = { elapsed -> onTick(elapsed) }
        binding.countdownClose.visibility = View.GONE
        binding.close.visibility = View.GONE
        binding.skipVideo.visibility = View.GONE
    }

    open fun refresh() {
        countdownLength?.let { onTick(viewModel.viewTimer.elapsed) }
    }

    open fun setStatus(status: AdStatus) {
        if (status == AdStatus.Loaded) {
            viewModel.markShown()
        }
    }

    abstract fun bindStatus(status: AdStatus?)

    /**
     * Loads the cached page with its params as the query string.
     */
    @SuppressLint("SetJavaScriptEnabled")
    open fun showInstallPrompt(filePath: String, params: String) {
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        // Off by default from targetSdk 30 on, and the prompt is a cached file.
        webView.settings.allowFileAccess = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                viewModel.onClick(request?.url?.toString())
                return true
            }
        }
        binding.installPromptContainer.removeAllViews()
        binding.installPromptContainer.addView(
            webView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        ViewUtils.show(binding.installPromptContainer)
        webView.loadUrl(Uri.fromFile(File(filePath)).buildUpon().encodedQuery(params).build().toString())
    }

    /**
     * Shows the ring counting down length milliseconds of visible time, then runs onEnd.
     */
    protected fun startCountdown(length: Long, onEnd: () -> Unit) {
        binding.close.visibility = View.GONE
        binding.skipVideo.visibility = View.GONE
        countdownStart = viewModel.viewTimer.elapsed
        countdownLength = length
        countdownEnd = onEnd
        ViewUtils.show(binding.countdownClose)
        onTick(countdownStart)
    }

    protected fun showClose() {
        countdownLength = null
        binding.countdownClose.visibility = View.GONE
        binding.skipVideo.visibility = View.GONE
        ViewUtils.show(binding.close)
    }

    protected fun showSkip() {
        countdownLength = null
        binding.countdownClose.visibility = View.GONE
        ViewUtils.show(binding.skipVideo)
    }

    private fun onTick(elapsed: Long) {
        val length = countdownLength ?: return
        val progress = elapsed - countdownStart
        if (progress >= length) {
            countdownLength = null
            binding.countdownClose.visibility = View.GONE
            countdownEnd?.invoke()
        } else {
            binding.countdownClose.updateProgress(progress.toInt(), length.toInt())
        }
    }
}
