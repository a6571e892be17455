/*
 * One ad impression: placement, bidder, app id and ad type ("VIDEO_INTERSTITIAL", "BANNER" or
 * "VIDEO_REWARDED").
 */
package io.privonor.wave.sdk

class PrivonorAdImpression(
    val placementId: String,
    val bidderName: String,
    val appId: String,
    val type: String,
)
