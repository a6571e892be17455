/*
 * Holds auction, bid and impression identifiers plus an optional exchange name.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Auction(
    val id: String,
    val bidId: String,
    val impressionId: String,
    val exchangeName: String? = null,
)
