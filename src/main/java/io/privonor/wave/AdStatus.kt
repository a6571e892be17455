/*
 * The stages of a fullscreen ad on screen: waiting for the view, showing its content (video or web
 * page), showing the VAST end card, and closed.
 */
package io.privonor.wave

sealed class AdStatus {
    object Loading : AdStatus()

    object Loaded : AdStatus()

    object EndCard : AdStatus()

    object Closed : AdStatus()
}
