/*
 * The message of an error report, as written (JSON key "formatted").
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SentryMessage(
    val formatted: String,
)
