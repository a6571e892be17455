/*
 * Wraps the adapter config list so it is stored as one value.
 */
package io.privonor.wave.mediation.adapter.config

import io.privonor.wave.Serializable

@Serializable
data class AdaptersConfigWrapper(val configs: List<AdapterConfig>)
