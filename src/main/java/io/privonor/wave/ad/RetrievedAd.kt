/*
 * Wraps a bid response with its creation time and tracking flags, and judges expiry by elapsed
 * milliseconds; responseJson is formatted once on construction and not serialized.
 */
package io.privonor.wave.ad

import io.privonor.wave.ResponseFormatter
import com.squareup.moshi.JsonClass
import io.privonor.wave.TimeProvider
import kotlin.jvm.Transient

@JsonClass(generateAdapter = true)
public data class RetrievedAd(
    val response: io.privonor.wave.api.ssp.service.v1.RequestAdResponse,
    val createdAt: Long,
    val trackingInfo: TrackingInfo = TrackingInfo(),
) {
    @Transient
    val responseJson = ResponseFormatter.format(response)

    // exp is given in seconds; a non-positive value means the ad never expires
    public fun isExpired(): Boolean {
        response.bid_response.exp?.let {
            it.let { it * 1000 }.takeIf { it > 0 }?.let {
                val currentTime = TimeProvider.now()
                // Example: exp 30 becomes 30000 ms, so the ad counts as expired once more than
                // 30000 ms have passed since createdAt; exactly 30000 ms is not yet expired.
                if (currentTime - createdAt > it) return true
            }
        }
        return false
    }
}
