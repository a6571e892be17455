package io.privonor.wave.sdk.adapter

/**
 * Represents the adapters' configuration for Vungle.
 *
 * @property appId Vungle App ID.
 * @property publisherAccountId Publisher Account ID to send to Vungle.
 */
data class VungleAdapterInfo(
    var appId: String,
    var publisherAccountId: String? = null
)
