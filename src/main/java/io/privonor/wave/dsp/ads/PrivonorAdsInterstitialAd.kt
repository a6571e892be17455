/*
 * Interstitial ad that is shown through the shared controller using its id.
 */
package io.privonor.wave.dsp.ads

import io.privonor.wave.FullscreenAdController

class PrivonorAdsInterstitialAd internal constructor(id: String, placementId: String) :
  PrivonorAdsFullscreenAd(id, placementId) {

  /**
   * This is read only when show() is called, so set it beforehand. It may be null.
   */
  var listener: PrivonorAdsInterstitialAdListener? = null

  override fun show() {
    FullscreenAdController.instance.show(id, listener)
  }
}
