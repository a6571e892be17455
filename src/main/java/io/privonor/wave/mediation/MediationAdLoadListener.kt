/*
 * Load results an adapter reports: a failure for any format, a plain loaded signal for preloaded
 * fullscreen ads, and the ready view for a banner.
 */
package io.privonor.wave.mediation

import android.view.View

interface MediationAdLoadListener {

    fun onAdLoadFailed(exception: AdapterAdLoadFailureException)

    interface Preloading : MediationAdLoadListener {
        fun onAdLoaded()
    }

    interface Banner : MediationAdLoadListener {
        fun onAdLoaded(view: View)
    }
}
