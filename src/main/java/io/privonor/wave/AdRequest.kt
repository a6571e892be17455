/*
 * The ad screen's handle on one showing: the ad id and view type it was started with, the stored ad
 * (null when missing or expired) and the events sink of the showing (null when nobody listens).
 */
package io.privonor.wave

import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd

class AdRequest(
    val adId: String,
    val viewType: FullscreenAd.ViewType,
    val ad: FullscreenAd?,
    val events: AdShowEvents?,
)
