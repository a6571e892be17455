/*
 * Carries bid-info failures to listeners, with an optional numeric code; two singleton cases cover
 * unavailable adapters and timeouts.
 */
package io.privonor.wave.mediation.adapter

public open class AdapterBidInfoFailureException(
    message: String,
    cause: Throwable? = null,
    public val code: Int? = null,
) : Exception(message, cause) {

    public data object AdapterNotAvailable : AdapterBidInfoFailureException("AdapterNotAvailable")
    public data object Timeout : AdapterBidInfoFailureException("WaveTimeout")
}
