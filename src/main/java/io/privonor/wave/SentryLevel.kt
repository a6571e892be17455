/*
 * Severity of an error report, written in JSON in lower case as the error-report format expects.
 */
package io.privonor.wave

import com.squareup.moshi.Json

enum class SentryLevel {
    @Json(name = "debug") DEBUG,
    @Json(name = "info") INFO,
    @Json(name = "warning") WARNING,
    @Json(name = "error") ERROR,
    @Json(name = "fatal") FATAL,
}
