/*
 * Holds what every served ad shares: its ids, type and placement, auction, experiments, campaign,
 * test-user flags, response extras, tracking URLs and tracking info. extraProperties gives the
 * entries logged with the ad (ad id, placement, auction id); subclasses add their own after these.
 * release frees nothing at this level.
 */
package io.privonor.wave

import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.dsp.domain.AdResponseExtraValue
import io.privonor.wave.dsp.domain.Auction
import io.privonor.wave.dsp.domain.Campaign
import io.privonor.wave.dsp.domain.Experiment
import io.privonor.wave.dsp.domain.TestUser

abstract class BaseAd(
    val id: String,
    val type: AdType,
    val placementId: String,
    val bidderName: String,
    val auction: Auction,
    val experiment: Experiment,
    val experiments: List<Experiment>?,
    val campaign: Campaign,
    val testUser: TestUser,
    val isPrivonor: Boolean,
    val responseExtras: Map<String, AdResponseExtraValue>?,
    val privonorViewUrl: String?,
    val privonorClickUrl: String?,
    val payloadIdentifier: String,
    val isOmEnabled: Boolean,
) {

    var trackingInfo: TrackingInfo = TrackingInfo()

    open fun release() {
    }

    open val extraProperties: Array<Pair<String, Any?>>
        get() = arrayOf(
            LogKeys.AdId to id,
            LogKeys.PlacementType to type.toPlacementType(),
            LogKeys.AuctionKeys.AUCTION_ID to auction.id,
        )
}
