/*
 * What the app knows of its user, sent with later ad requests.
 */
package io.privonor.wave.sdk

data class PrivonorUserProfile @JvmOverloads constructor(
    val yearOfBirth: Int? = null,
    val gender: String? = null,
)
