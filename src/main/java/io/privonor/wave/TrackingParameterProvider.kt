/*
 * Builds the tracking block of a billing notice: the auction ids of the ad server's answer, the
 * video flags of the ad and the app, session and SDK version.
 */
package io.privonor.wave

import android.content.Context
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.api.billing_tracker.service.v1.Auction
import io.privonor.wave.api.billing_tracker.service.v1.TrackingParameters
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

class TrackingParameterProvider(private val context: Context, private val sessionId: String) {

    fun createTrackingParameters(response: RequestAdResponse, info: TrackingInfo): TrackingParameters =
        TrackingParameters(
            auction = Auction(
                id = response.auction.id,
                bid_id = response.auction.bid_id,
                impression_id = response.auction.impression_id,
            ),
            video_played = info.videoPlayed,
            video_cached = info.videoCached,
            package_name = context.packageName,
            session_id = sessionId,
            sdk_version = RequestHeaders.SDK_VERSION,
        )
}
