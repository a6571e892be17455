/*
 * Carries an adapter's ad-load failure to its listener, with an optional numeric code; the
 * singleton case covers a configuration the adapter cannot handle.
 */
package io.privonor.wave.mediation

public open class AdapterAdLoadFailureException(
    message: String,
    cause: Throwable? = null,
    public val code: Int? = null,
) : Exception(message, cause) {

    public data object InvalidAdapter : AdapterAdLoadFailureException("InvalidAdapter")
}
