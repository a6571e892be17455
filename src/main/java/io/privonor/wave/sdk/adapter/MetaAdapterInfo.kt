package io.privonor.wave.sdk.adapter

/**
 * Represents the adapters' configuration for Meta.
 *
 * @property appId Meta Application ID.
 */
data class MetaAdapterInfo(
    val appId: String
)
