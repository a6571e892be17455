/*
 * Where the user was acquired from, sent with later ad requests.
 */
package io.privonor.wave.sdk

data class UserAcquisitionParameters @JvmOverloads constructor(
    val source: String? = null,
    val campaign: String? = null,
)
