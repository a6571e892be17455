/*
 * Forwards privacy preference changes from PrivacyPreferenceProvider to every adapter listener
 * registered so far, converting each change into an AdapterPrivacyPreference.
 */
package io.privonor.wave.mediation

import io.privonor.wave.PrivacyPreference
import io.privonor.wave.PrivacyPreferenceProvider
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreference
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreferenceListener

class MediationPrivacyPreferenceNotifier(
    private val privacyPreferenceProvider: PrivacyPreferenceProvider
) {
    /**
     * A set, so registering an equal listener again does not cause a second notification.
     */
    private val listeners: MutableSet<AdapterPrivacyPreferenceListener> =
        mutableSetOf()

    private fun PrivacyPreference.notifyListeners() {
        listeners.forEach { listener ->
            listener.onPrivacyPreferenceChange(toAdapterPrivacyPreference())
        }
    }

    private fun PrivacyPreference.toAdapterPrivacyPreference(): AdapterPrivacyPreference {
        return AdapterPrivacyPreference(
            isConsented = isConsented(),
            isGDPR = isGdpr(),
            ccpaString = ccpaString()
        )
    }

    fun initialize() {
        // The listener set is read when each change arrives, so adapters registered after this
        // call are still notified.
        privacyPreferenceProvider.addPrivacyPreferenceListener {
            it.notifyListeners()
        }
    }

    fun registerListener(listener: AdapterPrivacyPreferenceListener) {
        listeners += listener
    }
}
