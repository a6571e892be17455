/*
 * The current privacy preference, plus a way to hear of each change.
 */
package io.privonor.wave

interface PrivacyPreferenceProvider : PrivacyPreference {
    fun addPrivacyPreferenceListener(listener: (PrivacyPreference) -> Unit)
}
