/*
 * What the ad screen reports while it shows one fullscreen ad: shown, clicked, rewarded, closed or
 * failed. The controller that launched the screen registers one per showing.
 */
package io.privonor.wave

interface AdShowEvents {
    fun onShown()
    fun onClicked()
    fun onRewarded()
    fun onClosed()
    fun onShowFailed(error: Throwable)
}
