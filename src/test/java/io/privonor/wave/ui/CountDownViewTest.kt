/*
 * CountDownView inflated from its layout: the label shows the whole seconds left, rounded up.
 */
package io.privonor.wave.ui

import android.widget.TextView
import io.privonor.wave.R
import io.privonor.wave.dsp.domain.fullscreen.show.ui.adview.widget.CountDownView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CountDownViewTest {
    @Test
    fun showsSecondsLeft() {
        val view = CountDownView(RuntimeEnvironment.getApplication())

        view.updateProgress(1200, 5000)

        assertEquals("4", view.findViewById<TextView>(R.id.view_progress_text)!!.text.toString())
    }
}
