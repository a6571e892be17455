/*
 * View helpers of the ad screens: showing a view, and keeping controls clear of display cutouts
 * and system bars under edge-to-edge layout. Each view's own margins and padding are remembered
 * on first use, so insets are added to those and repeated insets passes do not pile up.
 */
package io.privonor.wave

import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import kotlin.math.max

object ViewUtils {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Calls block on every insets pass with the cutout's bounds (window coordinates), the cutout's
     * safe insets, the system bar insets and the view's initial margins; all empty when there is no
     * cutout.
     */
    fun observeInsets(
        view: View,
        block: (view: View, cutout: Rect, safeArea: Rect, systemBars: Rect, initialMargins: Rect) -> Unit
    ) {
        val initialMargins = initialMargins(view)
        view.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = Rect()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                insets.displayCutout?.boundingRects?.forEach { cutout.union(it) }
            }
            block(v, cutout, safeInsets(insets), systemBars(insets), Rect(initialMargins))
            insets
        }
        view.requestApplyInsets()
    }

    fun overlaps(view: View, rect: Rect): Boolean {
        if (rect.isEmpty) {
            return false
        }
        val location = IntArray(2)
        view.getLocationInWindow(location)
        return Rect.intersects(
            Rect(location[0], location[1], location[0] + view.width, location[1] + view.height),
            rect
        )
    }

    /**
     * The room per side still missing between the initial margins and the safe area.
     */
    fun delta(initialMargins: Rect, safeArea: Rect): Rect {
        return Rect(
            max(0, safeArea.left - initialMargins.left),
            max(0, safeArea.top - initialMargins.top),
            max(0, safeArea.right - initialMargins.right),
            max(0, safeArea.bottom - initialMargins.bottom)
        )
    }

    fun applyInset(view: View, inset: Rect) {
        val initial = initialMargins(view)
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.setMargins(
            initial.left + inset.left,
            initial.top + inset.top,
            initial.right + inset.right,
            initial.bottom + inset.bottom
        )
        view.layoutParams = params
    }

    fun keepOutOfCutout(view: View) {
        observeInsets(view) { v, cutout, safeArea, _, initialMargins ->
            applyInset(v, if (overlaps(v, cutout)) delta(initialMargins, safeArea) else Rect())
        }
    }

    fun applyCutoutPadding(view: View) = padBy(view) { insets -> safeInsets(insets) }

    /**
     * Centre of the view on screen.
     */
    fun center(view: View): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Point(location[0] + view.width / 2, location[1] + view.height / 2)
    }

    /**
     * Pads the view by the system bars and the cutout, which edge-to-edge layout leaves to the app.
     */
    fun applyInsets(view: View) = padBy(view) { insets ->
        val bars = systemBars(insets)
        val safe = safeInsets(insets)
        Rect(max(bars.left, safe.left), max(bars.top, safe.top), max(bars.right, safe.right), max(bars.bottom, safe.bottom))
    }

    /**
     * On every insets pass, pads the view by its initial padding plus what inset gives.
     */
    private fun padBy(view: View, inset: (WindowInsets) -> Rect) {
        val initial = initialPadding(view)
        view.setOnApplyWindowInsetsListener { v, insets ->
            val extra = inset(insets)
            v.setPadding(initial.left + extra.left, initial.top + extra.top, initial.right + extra.right, initial.bottom + extra.bottom)
            insets
        }
        view.requestApplyInsets()
    }

    /**
     * The display cutout's safe insets; empty when there is no cutout.
     */
    private fun safeInsets(insets: WindowInsets): Rect {
        val safe = Rect()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            insets.displayCutout?.let {
                safe.set(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
            }
        }
        return safe
    }

    @Suppress("DEPRECATION")
    private fun systemBars(insets: WindowInsets): Rect {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            Rect(bars.left, bars.top, bars.right, bars.bottom)
        } else {
            Rect(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        }
    }

    private fun initialMargins(view: View): Rect {
        (view.getTag(R.id.wave_initial_margins) as? Rect)?.let { return it }
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams
        val margins = Rect(params?.leftMargin ?: 0, params?.topMargin ?: 0, params?.rightMargin ?: 0, params?.bottomMargin ?: 0)
        view.setTag(R.id.wave_initial_margins, margins)
        return margins
    }

    private fun initialPadding(view: View): Rect {
        (view.getTag(R.id.wave_initial_padding) as? Rect)?.let { return it }
        val padding = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        view.setTag(R.id.wave_initial_padding, padding)
        return padding
    }
}
