/*
 * Size of a banner and the screen edge PrivonorWave.loadBannerAd places it on.
 */
package io.privonor.wave.sdk

import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize

data class PrivonorBannerConfig @JvmOverloads constructor(
    val size: PrivonorBannerSize,
    val position: PrivonorBannerPosition = PrivonorBannerPosition.BOTTOM,
)
