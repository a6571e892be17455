package io.privonor.wave.mediation.adapter

/**
 * Minimal representation of privacy-related settings to pass to mediation
 * adapters.
 */
internal data class AdapterPrivacyPreference(
    val doNotSell: Boolean? = null,
    val coppa: Boolean? = null,
    val hasUserConsent: Boolean? = null
)
