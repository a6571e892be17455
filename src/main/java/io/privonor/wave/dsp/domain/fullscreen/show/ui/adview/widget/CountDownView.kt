/*
 * Shows a countdown as a progress bar with a text label, both inflated from a layout into this
 * frame by every constructor. Callers push state through updateProgress, which sets the bar's
 * limit and value and, by default, a label derived from the remaining amount. Either child view
 * can be replaced through its property, after which updates go to the replacement.
 */
package io.privonor.wave.dsp.domain.fullscreen.show.ui.adview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import io.privonor.wave.R

class CountDownView : FrameLayout {
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        initViews(context)
    }

    constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributes,
        defStyleAttr
    ) {
        initViews(context)
    }

    var progressBarView: ProgressBar?
        get() = progressBar
        set(progressBar) {
            this.progressBar = progressBar
        }
    var progressTextView: TextView?
        get() = progressText
        set(progressText) {
            this.progressText = progressText
        }

    /**
     * Secondary progress is pinned to max, so the secondary track always fills the bar. The
     * default label is the remaining amount divided by 1000 (integer division) plus one: with max
     * 5000 and progress 1200, 3800 remains, giving 3 + 1 = "4", and at progress 5000 it shows "1".
     * Passing showText false leaves the current text untouched.
     */
    fun updateProgress(progress: Int, max: Int, showText: Boolean = true, text: String? = null) {
        progressBar?.max = max
        progressBar?.secondaryProgress = max
        progressBar?.progress = progress
        if (showText) {
            progressText?.text = text ?: ((max - progress) / 1000 + 1).toString()
        }
    }

    private fun initViews(context: Context) {

        val view = View.inflate(context, R.layout.vast_player_count_down, this)
        progressBar = view.findViewById(R.id.view_progress_bar)
        progressText = view.findViewById(R.id.view_progress_text)

        // Rotates the bar by -90 degrees about its own center; fillAfter keeps that rotation after
        // the animation ends instead of snapping back.
        val animation = RotateAnimation(0f, -90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.fillAfter = true
        progressBar?.startAnimation(animation)
    }

}
