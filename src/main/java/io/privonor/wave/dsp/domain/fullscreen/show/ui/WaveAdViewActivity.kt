/*
 * Hosts a fullscreen ad whose launching intent must carry "adId" and "adViewType" extras. These
 * seed a view model and pick an MRAID or VAST view. onCreate builds the layout, then initializes
 * the ad view, wires the bottom sheet, observes the view model and lays out the close controls
 * around display cutouts. Any failure during that sequence is logged, reported to the view model
 * when possible, and ends the activity. The view model drives the screen through live data that
 * mark the ad loaded, open URLs, refresh the view or finish the activity. The view timer and the
 * VAST video pause while the activity is paused or the bottom sheet is showing, and resume
 * otherwise.
 */
package io.privonor.wave.dsp.domain.fullscreen.show.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.privonor.wave.AdException
import io.privonor.wave.AdLogger
import io.privonor.wave.AdRepository
import io.privonor.wave.AdSettings
import io.privonor.wave.AdStatus
import io.privonor.wave.AdView
import io.privonor.wave.AdViewModel
import io.privonor.wave.AdViewModelFactory
import io.privonor.wave.BaseActivity
import io.privonor.wave.BottomSheetBinding
import io.privonor.wave.LogProperties
import io.privonor.wave.MraidAdView
import io.privonor.wave.R
import io.privonor.wave.UrlLauncher
import io.privonor.wave.VastAdView
import io.privonor.wave.ViewUtils
import io.privonor.wave.WaveAdViewBinding
import io.privonor.wave.WaveSdk
import io.privonor.wave.WindowUtils
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.ui.license.LicenseActivity

/**
 * An activity which shows an ad inside an [AdView].
 */
internal class WaveAdViewActivity : BaseActivity() {
    /**
     * Fetched from the SDK on every access rather than cached in the activity.
     */
    private val adRepository: AdRepository
        get() = WaveSdk.getAdRepository()

    private val adSettings: AdSettings
        get() = WaveSdk.getAdSettings()

    private lateinit var bottomSheetBinding: BottomSheetBinding

    lateinit var binding: WaveAdViewBinding

    /**
     * Built on first use. onPause, onResume and onDestroy also read it, so it can be created even
     * when onCreate failed before setupBottomSheet ran.
     */
    private val bottomSheetDialog by lazy {
        BottomSheetDialog(this, R.style.PrivonorWaveBottomSheetDialogTheme).apply {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED

            window?.let {
                WindowUtils.setEdgeToEdge(it)
            }
        }
    }

    /**
     * Holds the ad id (first) and the view type string (second) from the intent. onCreate's
     * failure path sets it to an empty pair so onDestroy can read it without an
     * uninitialized-property exception.
     */
    private lateinit var adInfo: Pair<String, String>

    /**
     * Lazy because it needs adInfo, so it must not be touched before parseIntentExtras has run.
     * The provider scopes the view model to this activity.
     */
    private val viewModel by lazy {
        val factory = AdViewModelFactory(this, adInfo)
        val provider = ViewModelProvider(this, factory)
        provider[AdViewModel::class.java]
    }

    /**
     * Built on first use from a repository request for the ad id and view type. MRAID gets
     * MraidAdView, and every other type falls back to VastAdView. It reads binding and adInfo, so
     * it is only valid after both are set in onCreate.
     */
    private val adView: AdView by lazy {
        val request = adRepository.newRequest(adInfo.first, viewModel.viewType)

        when (viewModel.viewType) {
            FullscreenAd.ViewType.MRAID -> {
                MraidAdView(viewModel, binding, request, adSettings)
            }

            else -> VastAdView(viewModel, binding, request, adSettings)
        }
    }

    /**
     * Disable system back button
     */
    override fun onBackPressed() {}

    /**
     * Order matters here: binding must be inflated and the extras parsed before adView or
     * viewModel are first touched, since both lazies read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            binding = WaveAdViewBinding.inflate(layoutInflater)

            parseIntentExtras()
            setContentView(binding.root)
            WindowUtils.setEdgeToEdge(window)

            adView.initialize()
            setupBottomSheet()
            observeViewModel()
            adView.refresh()
            postCloseButtonPosition()
            setupCloseButton()
            setupSafeAreaInsets()
            applyRootInsets()
        } catch (e: Exception) {
            AdLogger.error(AdLogger.LogCategory.Show, "Ad Activity creation failed", e)

            // If the extras were missing, adInfo is unset and the view model cannot be built. An
            // empty pair is stored instead of reporting the error, and onDestroy treats an empty
            // id as no ad.
            if (::adInfo.isInitialized) {
                viewModel.onError(e)
            } else {
                adInfo = "" to ""
            }

            finish()
        }
    }

    override fun onDestroy() {
        // An empty id means onCreate failed before the extras were read, so there is no registered
        // ad to release.
        val adId = adInfo.first.takeIf { it.isNotEmpty() }

        if (adId != null) {
            AdLogger.debug(
                AdLogger.LogCategory.AdState,
                "Ad Activity destroyed",
                *viewModel.ad?.extraProperties ?: emptyArray()
            )

            // Drops the repository's registration for this ad and session, then releases the view
            // timer.
            adRepository.unregisterAd(adId, viewModel.sessionId)

            viewModel.viewTimer.release()
            // This second log runs only when the view model holds no ad state.
            viewModel.adState ?: AdLogger.debug(
                AdLogger.LogCategory.AdState,
                "Ad Activity destroyed",
            )
        } else {
            AdLogger.debug(
                AdLogger.LogCategory.AdState,
                "Ad Activity destroyed",
            )
        }

        // Dismisses the sheet so its window does not outlive the activity.
        bottomSheetDialog.dismiss()
        super.onDestroy()
    }

    /**
     * Set in onPause and cleared in onResume, so restoreState runs only after a real pause and not
     * on the first resume after onCreate.
     */
    private var wasPaused = false

    override fun onPause() {
        wasPaused = true

        AdLogger.debug(AdLogger.LogCategory.Show, "Ad Activity paused",
            *viewModel.ad?.extraProperties ?: emptyArray()
        )

        // While the bottom sheet is showing, its show listener has already paused the timer and
        // video, so they are left alone here.
        if (!bottomSheetDialog.isShowing) {
            viewModel.viewTimer.pause()
            pauseAdVideo()
        }

        // State is saved only when the pause is not the activity ending.
        if (!isFinishing) {
            viewModel.saveState()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        AdLogger.debug(AdLogger.LogCategory.Show, "Ad Activity resumed",
            *viewModel.ad?.extraProperties ?: emptyArray()
        )

        // With the sheet open, resuming is left to the sheet's dismiss listener.
        if (!bottomSheetDialog.isShowing) {
            viewModel.viewTimer.resume()
            resumeAdVideo()
        }

        if (wasPaused) {
            wasPaused = false
            viewModel.restoreState()
        }
    }

    /**
     * For VAST ads the video player is released before the view model closes the ad. The view then
     * redraws from the updated status.
     */
    private fun handleCloseClick() {
        AdLogger.debug(AdLogger.LogCategory.AdState, "Close button was clicked",
            *viewModel.ad?.extraProperties ?: emptyArray()
        )

        if (viewModel.adStatus != null && viewModel.viewType == FullscreenAd.ViewType.VAST) {
            AdLogger.debug(AdLogger.LogCategory.Video, "Destroying video",
                *viewModel.ad?.extraProperties ?: emptyArray()
            )

            (adView as? VastAdView)?.videoPlayer?.release()
        }

        viewModel.closeAd()
        adView.bindStatus(viewModel.adStatus)
    }

    private fun observeViewModel() {
        // A non-null ad marks the view loaded. An install prompt is shown only when its file is
        // already stored locally; otherwise a warning is logged and the ad continues without it.
        viewModel.adLiveData.observe(this) { ad: FullscreenAd? ->
            if (ad != null) {
                adView.setStatus(AdStatus.Loaded)

                ad.installPrompt?.let { installPrompt ->
                    val filePath = installPrompt.localPath
                    if (filePath != null) {
                        viewModel.setInstallPromptReady(true)
                        adView.showInstallPrompt(
                            filePath = filePath,
                            params = installPrompt.params
                        )
                    } else {
                        AdLogger.warn(AdLogger.LogCategory.Show, "ad install prompt file was not available locally at show time.")
                    }
                }

                // VAST ads are also bound to the video view. The install button icon appears only
                // when both the icon and its URI are present.
                if (ad is FullscreenAd.Vast) {
                    (adView as? VastAdView)?.bindAd(ad)

                    ad.uiOptions?.video?.installButton?.icon?.let { icon ->
                        icon.uri?.let { imageUri ->
                            binding.videoInstallButtonIcon.setImageURI(imageUri)
                            ViewUtils.show(binding.videoInstallButtonIconContainer)
                        }
                    }
                }
            }
        }

        // Null or empty URLs are ignored.
        viewModel.urlLiveData.observe(this) { url: String? ->
            if (!url.isNullOrEmpty()) {
                openUrl(url)
            }
        }

        // Both the finish and close signals end the activity; the emitted value is not used.
        viewModel.finishLiveData.observe(this) {
            finish()
        }

        viewModel.refreshLiveData.observe(this) {
            adView.refresh()
        }

        viewModel.closeLiveData.observe(this) {
            finish()
        }
    }

    private fun pauseAdVideo() {
        if (viewModel.adStatus != null && viewModel.viewType == FullscreenAd.ViewType.VAST) {
            (adView as? VastAdView)?.videoPlayer?.pause()
        }
    }

    /**
     * Both extras are required. A missing one throws, which onCreate catches and turns into
     * finish().
     */
    private fun parseIntentExtras() {
        val adId = intent.getStringExtra("adId")
        val viewType = intent.getStringExtra("adViewType")

        if (adId == null || viewType == null) {
            throw AdException("Missing ad info in Activity creation: $adId")
        }

        adInfo = adId to viewType
    }

    private fun resumeAdVideo() {
        if (viewModel.adStatus != null && viewModel.viewType == FullscreenAd.ViewType.VAST) {
            (adView as? VastAdView)?.videoPlayer?.resume()
        }
    }

    /**
     * Cancelling is disabled, so the sheet closes only through toggleBottomSheet. The dismiss and
     * show listeners keep the timer and video paused exactly while the sheet is visible.
     */
    private fun setupBottomSheet() {
        bottomSheetBinding = BottomSheetBinding.inflate(layoutInflater)

        bottomSheetDialog.setContentView(bottomSheetBinding.root)
        bottomSheetDialog.dismissWithAnimation = true
        bottomSheetDialog.behavior.isDraggable = false
        bottomSheetDialog.setCancelable(false)

        bottomSheetBinding.logoButton.setOnClickListener { view -> onLogoClicked(this, view) }
        bottomSheetBinding.infoRow.infoButton.setOnClickListener { view -> onInfoClicked(this, view) }

        bottomSheetDialog.setOnDismissListener { dialog: DialogInterface? ->
            onBottomSheetHidden(
                this,
                dialog
            )
        }
        bottomSheetDialog.setOnShowListener { dialog: DialogInterface? ->
            onBottomSheetShown(
                this,
                dialog
            )
        }


        bottomSheetBinding.licenseButton.setOnClickListener { view -> onLicenseClicked(this, view) }
        binding.header.info.setOnClickListener { view -> onMoreClicked(this, view) }
    }

    private fun openLicenseScreen() {
        AdLogger.debug(
            AdLogger.LogCategory.LicencePage,
            "Opening license page",
            *viewModel.ad?.extraProperties ?: emptyArray()
        )

        startActivity(Intent(this, LicenseActivity::class.java))
    }

    /**
     * The logo, info and more buttons all call this, so any of them opens or closes the same
     * sheet. Edge-to-edge is reapplied to the dialog window each time it is shown.
     */
    private fun toggleBottomSheet() {
        if (bottomSheetDialog.isShowing) {
            bottomSheetDialog.dismiss()
        } else {
            AdLogger.debug(
                AdLogger.LogCategory.BottomSheet,
                "Opening ad bottom sheet",
                *viewModel.ad?.extraProperties ?: emptyArray()
            )

            bottomSheetDialog.show()
            bottomSheetDialog.window?.let { window ->
                WindowUtils.setEdgeToEdge(window)
            }
        }
    }

    private fun setupCloseButton() {
        binding.close.setOnClickListener { view -> onCloseButtonClicked(this, view) }
    }

    /**
     * Posted so the countdown close view is laid out before its center is stored in the view
     * model.
     */
    private fun postCloseButtonPosition() {
        binding.countdownClose.post {
            updateCloseButtonPosition(this)
        }
    }

    private fun setupSafeAreaInsets() {
        // When either the countdown close or the mute control overlaps a display cutout, the
        // close, skip and countdown views are all shifted by the difference between their initial
        // margins and the safe area.
        ViewUtils.observeInsets(binding.countdownClose) { view: View, cutout: Rect, safeArea: Rect, _: Rect, initialMargins: Rect ->
            if (ViewUtils.overlaps(view, cutout) || ViewUtils.overlaps(binding.mute, cutout)) {
                val viewsToMove = listOf<View>(binding.close, binding.skipVideo, view)

                for (viewToMove in viewsToMove) {
                    val margin = ViewUtils.delta(initialMargins, safeArea)

                    ViewUtils.applyInset(viewToMove, margin)
                }
            }
        }

        // Mute moves under the mirrored condition, so the two top controls shift together.
        ViewUtils.observeInsets(binding.mute) { view: View, cutout: Rect, safeArea: Rect, _: Rect, initialMargins: Rect ->
            if (ViewUtils.overlaps(view, cutout) || ViewUtils.overlaps(binding.countdownClose, cutout)) {
                val margin = ViewUtils.delta(initialMargins, safeArea)

                ViewUtils.applyInset(view, margin)
            }
        }

        // The header's info and logo views are kept clear of the cutout, and the header root gets
        // cutout padding in applyRootInsets.
        ViewUtils.keepOutOfCutout(binding.header.info)
        ViewUtils.keepOutOfCutout(binding.header.logo)
    }

    private fun applyRootInsets() {
        ViewUtils.applyCutoutPadding(binding.header.root)
    }

    /**
     * A failed launch is only logged together with the URL; the ad stays open.
     */
    private fun openUrl(url: String) {
        val success = UrlLauncher.open(this, url)

        if (!success) {
            AdLogger.error(
                AdLogger.LogCategory.Show,
                "Unable to launch url",
                *viewModel.ad?.extraProperties ?: emptyArray(),
                LogProperties.LogKeys.url to url,
            )
        }
    }

    /**
     * The click and dialog handlers take the activity as a parameter and forward to its private
     * members.
     */
    companion object {
        private fun updateCloseButtonPosition(activity: WaveAdViewActivity) {
            val position = ViewUtils.center(activity.binding.countdownClose)
            activity.viewModel.closeButtonPosition.set(position)
        }

        private fun onCloseButtonClicked(
            activity: WaveAdViewActivity,
            @Suppress("UNUSED_PARAMETER") view: View?
        ) {
            activity.handleCloseClick()
        }

        private fun onLogoClicked(activity: WaveAdViewActivity, view: View?) {
            activity.toggleBottomSheet()
        }

        private fun onMoreClicked(activity: WaveAdViewActivity, view: View?) {
            activity.toggleBottomSheet()
        }

        private fun onLicenseClicked(activity: WaveAdViewActivity, view: View?) {
            activity.openLicenseScreen()
        }

        private fun onInfoClicked(activity: WaveAdViewActivity, view: View?) {
            activity.toggleBottomSheet()
        }

        /**
         * Pauses the timer and video while the sheet covers the ad; onBottomSheetHidden reverses
         * this.
         */
        private fun onBottomSheetShown(
            activity: WaveAdViewActivity,
            @Suppress("UNUSED_PARAMETER") dialog: DialogInterface?
        ) {
            activity.viewModel.viewTimer.pause()
            activity.pauseAdVideo()
        }

        private fun onBottomSheetHidden(
            activity: WaveAdViewActivity,
            @Suppress("UNUSED_PARAMETER") dialog: DialogInterface?
        ) {
            activity.viewModel.viewTimer.resume()
            activity.resumeAdVideo()
        }
    }
}
