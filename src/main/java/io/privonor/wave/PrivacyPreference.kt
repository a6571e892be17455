/*
 * The user's privacy choices as adapters read them: consent, GDPR applicability and the CCPA
 * string; null means not set.
 */
package io.privonor.wave

interface PrivacyPreference {
    fun isConsented(): Boolean?
    fun isGdpr(): Boolean?
    fun ccpaString(): String?
}
