/*
 * Told of each change of the user's privacy preference.
 */
package io.privonor.wave.mediation.adapter

fun interface AdapterPrivacyPreferenceListener {
    fun onPrivacyPreferenceChange(preference: AdapterPrivacyPreference)
}
