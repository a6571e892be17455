/*
 * What an adapter is given to load one ad: the placement and the ad server's answer that won the
 * request; a banner also carries its size.
 */
package io.privonor.wave.mediation

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.sdk.banner.PrivonorBannerSize

sealed class MediationAdLoadConfiguration(
    val placementId: String,
    val payload: RequestAdResponse,
) {
    class Interstitial(placementId: String, payload: RequestAdResponse) :
        MediationAdLoadConfiguration(placementId, payload)

    class VideoRewarded(placementId: String, payload: RequestAdResponse) :
        MediationAdLoadConfiguration(placementId, payload)

    class Banner(placementId: String, payload: RequestAdResponse, val size: PrivonorBannerSize) :
        MediationAdLoadConfiguration(placementId, payload)
}
