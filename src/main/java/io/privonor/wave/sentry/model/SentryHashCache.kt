/*
 * Records a hash string with a timeout value and the epoch milliseconds at which the record was
 * made, which is the default for createdAt.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SentryHashCache(
    val hash: String,
    val createdAt: Long = System.currentTimeMillis(),
    val timeout: Long,
)
