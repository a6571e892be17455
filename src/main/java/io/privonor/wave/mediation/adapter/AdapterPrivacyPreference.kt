package io.privonor.wave.mediation.adapter

/**
 * Minimal representation of privacy-related settings to pass to mediation
 * adapters.
 */
data class AdapterPrivacyPreference(
    val isConsented: Boolean? = null,
    val isGDPR: Boolean? = null,
    val ccpaString: String? = null
)
