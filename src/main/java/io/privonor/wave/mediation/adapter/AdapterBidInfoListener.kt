/*
 * Receives an adapter's answer to a bid-info request.
 */
package io.privonor.wave.mediation.adapter

interface AdapterBidInfoListener {
    fun onAvailable(bidInfo: BidInfo)
    fun onFailure(exception: AdapterBidInfoFailureException)
}
