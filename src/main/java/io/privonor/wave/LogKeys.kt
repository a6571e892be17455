/*
 * Property names used in the SDK's log lines.
 */
package io.privonor.wave

/**
 * Nested objects group keys by topic; UrlKey holds the same value as LogProperties.LogKeys.url.
 */
object LogKeys {
    const val AdId = "adId"
    const val UrlKey = "url"
    const val AdToken = "adToken"
    const val PlacementType = "placementType"
    const val Flag = "flag"

    object Key {
        const val VIEW_TYPE = "viewType"
    }

    object AuctionKeys {
        const val AUCTION_ID = "auctionId"
    }

    object AttemptKeys {
        const val ATTEMPT = "attempt"
    }
}
