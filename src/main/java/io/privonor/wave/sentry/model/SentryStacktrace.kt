/*
 * The stack of one exception in the error-report format: frames ordered from the outermost call
 * to the frame that threw, which is the reverse of Throwable.stackTrace.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SentryStacktrace(
    val frames: List<Frame>,
) {
    constructor(t: Throwable) : this(
        t.stackTrace.reversed().map {
            Frame(function = it.methodName, module = it.className, filename = it.fileName, lineno = it.lineNumber)
        }
    )

    data class Frame(
        val function: String,
        val module: String,
        val filename: String?,
        val lineno: Int,
    )
}
