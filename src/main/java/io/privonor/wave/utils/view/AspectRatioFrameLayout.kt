/*
 * A FrameLayout that changes its measured size to match a requested width-to-height ratio. Setting
 * the ratio or resizeMode calls requestLayout only when the value changes. onMeasure checks the
 * ratio against the parent's measurement. If they differ by more than 1%, it adjusts one side
 * according to ResizeMode and measures again with exact specs. Each measurement also gives the
 * ratios to ResizeRunnable, which posts itself to the view's queue.
 */
package io.privonor.wave.utils.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import io.privonor.wave.ResizeMode
import kotlin.math.abs

class AspectRatioFrameLayout : FrameLayout {

    private val updateRunnable = ResizeRunnable()

    internal var resizeMode: ResizeMode = ResizeMode.FIT
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    /**
     * Zero or negative means unset, and onMeasure then keeps the parent's measurement.
     */
    private var aspectRatio: Float = 0F

    fun setAspectRatio(value: Float) {
        if (aspectRatio != value) {
            aspectRatio = value
            requestLayout()
        }
    }

    interface AspectRatioListener

    private inner class ResizeRunnable : Runnable {

        private var targetRatio = 0F
        private var currentRatio = 0F
        private var fixedMode = false
        /**
         * Coalesces updates: only the first update after a run posts; later ones just overwrite
         * the stored ratios until run executes.
         */
        private var pending = false
        fun update(targetRatio: Float, currentRatio: Float, fixedMode: Boolean) {
            this.targetRatio = targetRatio
            this.currentRatio = currentRatio
            this.fixedMode = fixedMode
            if (pending.not()) {
                pending = true
                post(this)
            }
        }

        override fun run() {
            // Cleared first so the next update posts the runnable again.
            pending = false
            getAspectRatioListener(this@AspectRatioFrameLayout)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspectRatio <= 0F) {
            // Aspect ratio not set.
            return
        }

        var width = measuredWidth
        var height = measuredHeight
        // For example, 1080x1920 gives 0.5625. A zero height gives Infinity or NaN; neither passes
        // the tolerance check, and FIT then sets width to 0.
        val viewAspectRatio = width.toFloat() / height
        // Relative mismatch, positive when the content is wider than the view. A ratio of 16/9
        // (1.778) against 0.5625 gives about 2.16.
        val aspectDeformation = aspectRatio / viewAspectRatio - 1
        if (abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            // We're within the allowed tolerance.
            updateRunnable.update(aspectRatio, viewAspectRatio, false)
            return
        }

        when (resizeMode) {
            ResizeMode.FIXED_WIDTH -> height = (width / aspectRatio).toInt()
            ResizeMode.FIXED_HEIGHT -> width = (height * aspectRatio).toInt()
            // ZOOM grows one side so the content covers the box and may overflow it. In the
            // example, width becomes 1920 × 1.778 = 3413.
            ResizeMode.ZOOM -> if (aspectDeformation > 0F) {
                width = (height * aspectRatio).toInt()
            } else {
                height = (width / aspectRatio).toInt()
            }
            // FIT shrinks one side so the content fits inside the box. In the example, the
            // deformation is positive, so height becomes 1080 / 1.778 = 607.
            ResizeMode.FIT -> if (aspectDeformation > 0F) {
                height = (width / aspectRatio).toInt()
            } else {
                width = (height * aspectRatio).toInt()
            }
        }
        updateRunnable.update(aspectRatio, viewAspectRatio, true)
        // Measures again with the adjusted size fixed exactly, so the children are laid out at the
        // new size.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    fun setAspectRatioListener(listener: AspectRatioListener?) {

    }

    companion object {
        /** The maximum amount by which an [AspectRatioFrameLayout]'s aspect ratio can be deformed  */
        private const val MAX_ASPECT_RATIO_DEFORMATION_FRACTION: Float = 0.01f

        private fun getAspectRatioListener(layout: AspectRatioFrameLayout): AspectRatioListener? {
            return null
        }
    }
}
