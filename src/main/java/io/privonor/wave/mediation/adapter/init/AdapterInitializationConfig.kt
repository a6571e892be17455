package io.privonor.wave.mediation.adapter.init

import io.privonor.wave.mediation.adapter.AdapterPrivacyPreference

/**
 * Configuration for initializing an advertising network.
 *
 * @property appId The application ID required by the SDK. It may be required by some networks, but not all.
 * @property extra The extra configuration required, needed only by some networks
 * @property privacyPreference The user privacy preferences object for this advertising network.
 */
data class AdapterInitializationConfig(val appId: String? = null, val extra: String? = null, val privacyPreference: AdapterPrivacyPreference)
