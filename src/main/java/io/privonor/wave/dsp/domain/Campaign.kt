/*
 * Holds campaign and creative identifiers, app bundle and language, all optional.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Campaign(
    val id: String?,
    val creativeId: String?,
    val appBundle: String?,
    val language: String?,
)
