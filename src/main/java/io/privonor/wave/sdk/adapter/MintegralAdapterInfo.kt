package io.privonor.wave.sdk.adapter

/**
 * Represents the adapters' configuration for Mintegral.
 *
 * @property appId Mintegral App ID.
 * @property appKey Mintegral App Key.
 */
data class MintegralAdapterInfo(
    val appId: String,
    val appKey: String,
)
