/*
 * Window helpers of the ad screens: edge-to-edge drawing behind transparent system bars and into
 * the display cutout, with the system bars hidden for the fullscreen ad.
 */
package io.privonor.wave

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

/**
 * Makes a window draw over the whole screen and hides the system bars, choosing the platform API
 * by SDK level: the insets controller from R, the system UI visibility flags before it. It then
 * lets content reach into short-edge cutouts from P and clears both bar colours from Lollipop. It
 * keeps no state, and each call sets these window options again.
 */
object WindowUtils {
    @Suppress("DEPRECATION")
    fun setEdgeToEdge(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            // The controller can be null, for example before the decor view is attached; the bars
            // are then not hidden, though the window still draws behind them.
            window.decorView.windowInsetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                // Bars swiped into view show only briefly and then hide again by themselves.
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // The LAYOUT flags let content extend under the bars, FULLSCREEN and HIDE_NAVIGATION
            // hide them, and IMMERSIVE_STICKY shows them only briefly after a swipe.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are changed on a copy and assigned back, because changes count only
            // when the params are set on the window again.
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
    }
}
