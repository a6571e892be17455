/*
 * The message of an error report, as written (JSON key "formatted").
 */
package io.privonor.wave.sentry.model

import io.privonor.wave.Serializable

@Serializable
data class SentryMessage(
    val formatted: String,
)
