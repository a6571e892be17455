/*
 * Callbacks a mediated ad reports as it is shown, clicked and closed; pause, resume and custom
 * events default to no-ops, and the rewarded variant adds a reward callback.
 */
package io.privonor.wave.mediation

interface MediationAdStateListener {

    fun onAdShown()
    fun onAdShowFailed(exception: AdapterAdShowFailureException)
    fun onAdPaused() {}
    fun onAdResumed() {}
    fun onAdClicked()
    fun onAdClosed()
    fun onCustomEvent(label: String, trackingUrls: List<String>, extras: Map<String, String>) {}

    interface Interstitial : MediationAdStateListener

    interface VideoRewarded : MediationAdStateListener {
        fun onUserRewarded()
    }
}
