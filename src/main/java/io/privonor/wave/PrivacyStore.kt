/*
 * The one store of the privacy flags the app sets (user consent, COPPA, do-not-sell), through
 * PrivonorWave and PrivonorAds alike. Values set before the SDK has a Context are kept in memory;
 * on attach the saved values fill the unset ones and everything is saved. Each change is passed
 * as a snapshot to the listeners. The API has no GDPR signal, and do-not-sell maps to a CCPA
 * string.
 */
package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.Privacy

class PrivacyStore : PrivacyPreferenceProvider {

    private data class Snapshot(
        val consented: Boolean?,
        val gdpr: Boolean?,
        val ccpa: String?,
    ) : PrivacyPreference {
        override fun isConsented() = consented
        override fun isGdpr() = gdpr
        override fun ccpaString() = ccpa
    }

    private var hasUserConsent: Boolean? = null
    private var coppa: Boolean? = null
    private var doNotSell: Boolean? = null
    private var prefs: SharedPrefs? = null
    private val listeners = mutableListOf<(PrivacyPreference) -> Unit>()

    @Synchronized
    fun attach(sharedPrefs: SharedPrefs) {
        if (prefs != null) return
        prefs = sharedPrefs
        hasUserConsent = hasUserConsent ?: sharedPrefs.getFlag(CONSENT_KEY)
        coppa = coppa ?: sharedPrefs.getFlag(COPPA_KEY)
        doNotSell = doNotSell ?: sharedPrefs.getFlag(DO_NOT_SELL_KEY)
        save()
    }

    fun setHasUserConsent(value: Boolean) = update { hasUserConsent = value }

    fun setUserConsent(value: Boolean) = setHasUserConsent(value)

    fun setCoppa(value: Boolean) = update { coppa = value }

    fun setDoNotSell(value: Boolean) = update { doNotSell = value }

    @Synchronized
    fun hasUserConsent(): Boolean? = hasUserConsent

    @Synchronized
    fun coppa(): Boolean? = coppa

    @Synchronized
    fun doNotSell(): Boolean? = doNotSell

    /** The flags as sent with ad requests. */
    @Synchronized
    fun toPrivacy(): Privacy = Privacy(
        has_user_consent = hasUserConsent,
        coppa = coppa,
        do_not_sell = doNotSell,
    )

    override fun isConsented(): Boolean? = snapshot().isConsented()

    override fun isGdpr(): Boolean? = snapshot().isGdpr()

    override fun ccpaString(): String? = snapshot().ccpaString()

    @Synchronized
    override fun addPrivacyPreferenceListener(listener: (PrivacyPreference) -> Unit) {
        listeners += listener
    }

    private fun update(change: () -> Unit) {
        val (preference, toNotify) = synchronized(this) {
            change()
            save()
            snapshot() to listeners.toList()
        }
        toNotify.forEach { it(preference) }
    }

    @Synchronized
    private fun snapshot(): PrivacyPreference = Snapshot(
        consented = hasUserConsent,
        gdpr = null,
        ccpa = doNotSell?.let { if (it) "1YY-" else "1YN-" },
    )

    private fun save() {
        val sharedPrefs = prefs ?: return
        sharedPrefs.putFlag(CONSENT_KEY, hasUserConsent)
        sharedPrefs.putFlag(COPPA_KEY, coppa)
        sharedPrefs.putFlag(DO_NOT_SELL_KEY, doNotSell)
    }

    private fun SharedPrefs.getFlag(key: String): Boolean? = when (val value = getInt(key, UNSET)) {
        UNSET -> null
        else -> value == 1
    }

    private fun SharedPrefs.putFlag(key: String, value: Boolean?) {
        if (value == null) remove(key) else putInt(key, if (value) 1 else 0)
    }

    companion object {
        const val CONSENT_KEY = "io.privonor.wave.PRIVACY_CONSENT"
        const val COPPA_KEY = "io.privonor.wave.PRIVACY_COPPA"
        const val DO_NOT_SELL_KEY = "io.privonor.wave.PRIVACY_DO_NOT_SELL"
        private const val UNSET = -1
    }
}
