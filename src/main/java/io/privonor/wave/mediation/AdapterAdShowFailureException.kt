/*
 * Carries an adapter's ad-show failure (not available, expired, could not be launched) to its
 * state listener, with an optional numeric code.
 */
package io.privonor.wave.mediation

public open class AdapterAdShowFailureException(
    message: String,
    cause: Throwable? = null,
    public val code: Int? = null,
) : Exception(message, cause)
