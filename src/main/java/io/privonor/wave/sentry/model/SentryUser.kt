/*
 * The user an error report belongs to, by id; null when the app set none.
 */
package io.privonor.wave.sentry.model

import io.privonor.wave.Serializable

@Serializable
data class SentryUser(
    val id: String?,
)
