/*
 * Measures how long an ad has been visible. It runs between resume and pause, ticks its listener
 * on the main thread every TICK_MILLIS with the visible time so far, and stops for good on release.
 */
package io.privonor.wave

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class ViewTimer {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Start of the running stretch, or -1 while paused.
     */
    private var resumedAt = -1L
    private var accumulated = 0L
    private var released = false

    var listener: ((elapsed: Long) -> Unit)? = null

    val elapsed: Long
        get() = accumulated + if (resumedAt >= 0) SystemClock.uptimeMillis() - resumedAt else 0L

    private val tick = object : Runnable {
        override fun run() {
            listener?.invoke(elapsed)
            handler.postDelayed(this, TICK_MILLIS)
        }
    }

    fun resume() {
        if (released || resumedAt >= 0) {
            return
        }
        resumedAt = SystemClock.uptimeMillis()
        handler.postDelayed(tick, TICK_MILLIS)
    }

    fun pause() {
        if (resumedAt < 0) {
            return
        }
        accumulated += SystemClock.uptimeMillis() - resumedAt
        resumedAt = -1L
        handler.removeCallbacks(tick)
    }

    fun release() {
        pause()
        released = true
        listener = null
    }

    private companion object {
        const val TICK_MILLIS = 100L
    }
}
