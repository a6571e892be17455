/*
 * Draws a VAST ad: the cached video for the screen's orientation plays letterboxed in the video
 * container, with the skip/close countdown and the skip button as the ad's UI options say and a
 * mute toggle. A finished video earns a rewarded ad's reward and then loops, freezes or moves on
 * to the cached end card; the end card has its own close countdown. Taps open the click URL.
 */
package io.privonor.wave

import android.graphics.BitmapFactory
import android.view.View
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.UIOptions
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.utils.media.VideoViewPlayer

class VastAdView(
    viewModel: AdViewModel,
    binding: WaveAdViewBinding,
    request: AdRequest,
    adSettings: AdSettings,
) : AdView(viewModel, binding, request, adSettings) {
    var videoPlayer: VideoViewPlayer? = null
        private set

    private var ad: FullscreenAd.Vast? = null
    private var muted = adSettings.startMuted

    private val deviceSize: DeviceSize
        get() = context.resources.configuration.let { DeviceSize(it.screenWidthDp, it.screenHeightDp) }

    override fun initialize() {
        super.initialize()
        binding.videoContainer.resizeMode = ResizeMode.FIT
        ViewUtils.show(binding.videoContainer)

        val player = VideoViewPlayer()
        player.setVideoView(binding.videoContainer)
        player.setOnPreparedListener { onVideoPrepared() }
        player.setOnCompletedListener { onVideoCompleted() }
        player.setOnErrorListener { e -> viewModel.onError(e) }
        player.setOnFailureListener { e -> viewModel.onError(e) }
        videoPlayer = player

        binding.mute.setOnClickListener {
            muted = !muted
            videoPlayer?.setMuted(muted)
            refresh()
        }
        binding.skipVideo.setOnClickListener { leaveVideo() }
        binding.videoContainer.setOnClickListener { viewModel.onClick(null) }
        binding.videoInstallButtonIconContainer.setOnClickListener { viewModel.onClick(null) }
        binding.endCard.setOnClickListener { viewModel.onClick(null) }
    }

    override fun refresh() {
        super.refresh()
        binding.mute.isActivated = muted
        binding.mute.setText(if (muted) R.string.wave_unmute else R.string.wave_mute)
    }

    /**
     * The ad counts as shown only when its video is cached; otherwise the show fails.
     */
    override fun setStatus(status: AdStatus) {
        val ad = viewModel.ad as? FullscreenAd.Vast
        if (status == AdStatus.Loaded && (ad == null || videoPath(ad) == null)) {
            viewModel.onError(AdException("Ad video is not cached"))
            return
        }
        super.setStatus(status)
    }

    fun bindAd(ad: FullscreenAd.Vast) {
        this.ad = ad
        val path = videoPath(ad)
        val player = videoPlayer
        if (path == null || player == null) {
            viewModel.onError(AdException("Ad video is not cached"))
            return
        }
        viewModel.hasEndCard = ad.uiOptions?.endCard?.hide != true && endCardPath(ad) != null
        muted = ad.videoConfig.muted ?: muted

        ViewUtils.show(binding.mute)
        refresh()
        player.setMuted(muted)
        player.setVideoUrl(path)
        player.prepare()

        // With a skip button the countdown runs to its timeout; without one the video cannot be
        // left early and the countdown follows the video's length once it is known.
        val skipButton = ad.uiOptions?.video?.skipButton
        if (skipButton != null) {
            startCountdown(skipButton.timeout ?: 0L) {
                if (skipButton.type == UIOptions.SkipButton.SkipButtonType.CLOSE) showClose() else showSkip()
            }
        }
    }

    override fun bindStatus(status: AdStatus?) {
        when (status) {
            AdStatus.EndCard -> showEndCard()
            AdStatus.Closed, null -> {
                binding.countdownClose.visibility = View.GONE
                binding.skipVideo.visibility = View.GONE
            }
            else -> Unit
        }
    }

    private fun onVideoPrepared() {
        val ad = ad ?: return
        if (ad.uiOptions?.video?.skipButton == null) {
            val duration = videoPlayer?.getDuration() ?: 0L
            if (duration > 0) {
                startCountdown(duration) {}
            }
        }
    }

    private fun onVideoCompleted() {
        viewModel.onRewardEarned()
        when (ad?.uiOptions?.video?.completionType) {
            UIOptions.Video.CompletionType.LOOP -> {
                videoPlayer?.play()
                showClose()
            }
            UIOptions.Video.CompletionType.FREEZE -> showClose()
            else -> if (viewModel.hasEndCard) leaveVideo() else showClose()
        }
    }

    /**
     * Skip and the end of the video leave the same way as the close button: the player goes and
     * the view model decides between end card and close.
     */
    private fun leaveVideo() {
        videoPlayer?.release()
        viewModel.closeAd()
        bindStatus(viewModel.adStatus)
    }

    private fun showEndCard() {
        val ad = ad ?: return
        binding.videoContainer.visibility = View.GONE
        binding.mute.visibility = View.GONE
        binding.videoInstallButtonIconContainer.visibility = View.GONE
        binding.endCard.setImageBitmap(endCardPath(ad)?.let { BitmapFactory.decodeFile(it) })
        ViewUtils.show(binding.endCard)

        val timeout = ad.uiOptions?.endCard?.skipButton?.timeout
        if (timeout != null && timeout > 0) {
            startCountdown(timeout) { showClose() }
        } else {
            showClose()
        }
    }

    private fun videoPath(ad: FullscreenAd.Vast): String? =
        ad.vastContent.media.resolve(deviceSize)?.localPath

    private fun endCardPath(ad: FullscreenAd.Vast): String? =
        (ad.vastContent.companion.resolve(deviceSize) as? VastContent.Companion.Static)?.resource?.localPath
}
