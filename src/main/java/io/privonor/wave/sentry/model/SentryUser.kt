/*
 * The user an error report belongs to, by id; null when the app set none.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SentryUser(
    val id: String?,
)
