/*
 * When a retrieved ad counts as expired: its bid's exp, in seconds from createdAt; an absent or
 * non-positive exp never expires.
 */
package io.privonor.wave.data

import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.api.ssp.service.v1.AuctionInfo
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each ad's createdAt is set relative to the current time, and exp counts seconds while the ages
 * are in milliseconds.
 */
class RetrievedAdTest {

    private fun ad(exp: Long?, ageMillis: Long) = RetrievedAd(
        RequestAdResponse(bid_response = BidResponse(exp = exp), auction = AuctionInfo(id = "auc-1")),
        createdAt = System.currentTimeMillis() - ageMillis,
    )

    @Test
    fun olderThanExpIsExpired() {
        // An ad 31,000 ms old has passed an exp of 30 s, since 31 s is more than 30 s.
        assertTrue(ad(exp = 30L, ageMillis = 31_000L).isExpired())
    }

    @Test
    fun youngerThanExpIsNotExpired() {
        // An ad 20,000 ms old, which is 20 s, is still within an exp of 30 s.
        assertFalse(ad(exp = 30L, ageMillis = 20_000L).isExpired())
    }

    @Test
    fun absentOrNonPositiveExpNeverExpires() {
        // An ad a full day old (86,400,000 ms) is still not expired when exp is null, 0 or -5.
        assertFalse(ad(exp = null, ageMillis = 86_400_000L).isExpired())
        assertFalse(ad(exp = 0L, ageMillis = 86_400_000L).isExpired())
        assertFalse(ad(exp = -5L, ageMillis = 86_400_000L).isExpired())
    }
}
