package io.privonor.wave.sdk.adapter

/**
 * Represents the adapters' configuration for Pangle.
 *
 * @property appId Pangle Application ID.
 */
data class PangleAdapterInfo(
    val appId: String
)
