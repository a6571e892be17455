/*
 * Rewarded ad that is shown through the shared controller using its id.
 */
package io.privonor.wave.dsp.ads

import io.privonor.wave.FullscreenAdController

class PrivonorAdsRewardedAd internal constructor(id: String, placementId: String) :
  PrivonorAdsFullscreenAd(id, placementId) {

  /**
   * This is passed to the controller at show() time and may be null.
   */
  var listener: PrivonorAdsRewardedAdListener? = null

  override fun show() {
    FullscreenAdController.instance.show(id, listener)
  }
}
