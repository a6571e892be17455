/*
 * Sealed base for fullscreen ads, which ask FullscreenAdController about availability by their id.
 */
package io.privonor.wave.dsp.ads

import io.privonor.wave.FullscreenAdController

sealed class PrivonorAdsFullscreenAd(
  val id: String,
  val placementId: String,
) {

  fun isAvailable() = FullscreenAdController.instance.isAvailable(id)

  abstract fun show()
}
