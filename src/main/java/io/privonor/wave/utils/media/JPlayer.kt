/*
 * Defines the abstract video player that concrete players implement. A player is attached to a
 * FrameLayout, given a URL and listeners for prepared, completed, error and failure events, then
 * prepared. After that it is driven by play, pause, stop and release.
 */
package io.privonor.wave.utils.media

import android.widget.FrameLayout

abstract class JPlayer(private val type: PlayerType) {

    /**
     * Passed to the error and failure listeners. The message takes a default text when none is
     * given, and the cause is optional.
     */
    class PlaybackException(
        message: String = "Exception was received in video playback",
        cause: Exception? = null
    ) : Exception(message, cause)

    enum class PlayerType {
        ExoPlayer, VideoView
    }

    abstract fun setVideoView(videoView: FrameLayout)

    abstract fun setVideoUrl(url: String)

    abstract fun setOnCompletedListener(listener: () -> Unit)

    abstract fun setOnErrorListener(listener: (PlaybackException) -> Unit)

    abstract fun setMuted(muted: Boolean)

    abstract fun getCurrentPosition(): Long

    abstract fun getDuration(): Long

    abstract fun prepare()

    abstract fun setOnPreparedListener(listener: () -> Unit)

    abstract fun setOnFailureListener(listener: (PlaybackException) -> Unit)

    abstract fun play()

    abstract fun pause()

    abstract fun stop()

    abstract fun release()
}
