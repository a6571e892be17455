package io.privonor.wave.mediation.adapter

/**
 * The bid information for generating a bid request to the adserver.
 */
public data class BidInfo(val bidToken: String?)
