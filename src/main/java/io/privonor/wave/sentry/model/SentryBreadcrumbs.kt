/*
 * The trail of earlier log entries sent with an error report, oldest first; each has its time in
 * epoch seconds, a category and a message.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SentryBreadcrumbs(
    val values: List<Breadcrumb>,
) {
    data class Breadcrumb(
        val timestamp: Long,
        val category: String?,
        val message: String?,
    )
}
