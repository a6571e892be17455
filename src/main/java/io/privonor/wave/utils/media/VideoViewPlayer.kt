/*
 * The JPlayer of kind VideoView: an android.widget.VideoView added to the given container, which
 * takes the video's aspect ratio once it is prepared. Playback state survives a pause: resume
 * continues from the position pause left, and a play requested before preparation starts it once
 * prepared. Muting sets the media player's volume and the ad never takes audio focus.
 */
package io.privonor.wave.utils.media

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import io.privonor.wave.utils.view.AspectRatioFrameLayout

class VideoViewPlayer : JPlayer(PlayerType.VideoView) {
    private var container: FrameLayout? = null
    private var videoView: VideoView? = null
    private var mediaPlayer: MediaPlayer? = null
    private var url: String? = null
    private var muted = false
    private var position = 0

    private var onPrepared: (() -> Unit)? = null
    private var onCompleted: (() -> Unit)? = null
    private var onError: ((PlaybackException) -> Unit)? = null
    private var onFailure: ((PlaybackException) -> Unit)? = null

    override fun setVideoView(videoView: FrameLayout) {
        container = videoView
        val view = VideoView(videoView.context)
        view.setOnPreparedListener { mp ->
            mediaPlayer = mp
            applyVolume()
            if (mp.videoWidth > 0 && mp.videoHeight > 0) {
                (container as? AspectRatioFrameLayout)?.setAspectRatio(mp.videoWidth.toFloat() / mp.videoHeight)
            }
            onPrepared?.invoke()
        }
        view.setOnCompletionListener { onCompleted?.invoke() }
        view.setOnErrorListener { _, what, extra ->
            onError?.invoke(PlaybackException("Video playback error $what ($extra)"))
            true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }
        videoView.addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        )
        this.videoView = view
    }

    override fun setVideoUrl(url: String) {
        this.url = url
    }

    override fun setOnCompletedListener(listener: () -> Unit) {
        onCompleted = listener
    }

    override fun setOnErrorListener(listener: (PlaybackException) -> Unit) {
        onError = listener
    }

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    override fun getCurrentPosition(): Long = videoView?.currentPosition?.toLong() ?: 0L

    override fun getDuration(): Long = videoView?.duration?.toLong() ?: 0L

    /**
     * A path or URI that cannot be opened goes to the failure listener.
     */
    override fun prepare() {
        try {
            val view = checkNotNull(videoView) { "No video view" }
            val url = checkNotNull(url) { "No video url" }
            if (url.contains("://")) view.setVideoURI(Uri.parse(url)) else view.setVideoPath(url)
        } catch (e: Exception) {
            onFailure?.invoke(PlaybackException(cause = e))
        }
    }

    override fun setOnPreparedListener(listener: () -> Unit) {
        onPrepared = listener
    }

    override fun setOnFailureListener(listener: (PlaybackException) -> Unit) {
        onFailure = listener
    }

    override fun play() {
        videoView?.start()
    }

    override fun pause() {
        videoView?.let {
            position = it.currentPosition
            it.pause()
        }
    }

    /**
     * Continues from where pause left off, also when the view lost its media player meanwhile.
     */
    fun resume() {
        videoView?.let {
            if (position > 0 && it.currentPosition < position) {
                it.seekTo(position)
            }
            it.start()
        }
    }

    override fun stop() {
        videoView?.stopPlayback()
    }

    override fun release() {
        videoView?.let {
            it.stopPlayback()
            container?.removeView(it)
        }
        videoView = null
        mediaPlayer = null
    }

    private fun applyVolume() {
        val volume = if (muted) 0f else 1f
        try {
            mediaPlayer?.setVolume(volume, volume)
        } catch (e: IllegalStateException) {
            // The player was released meanwhile; the next prepare applies the volume.
        }
    }
}
