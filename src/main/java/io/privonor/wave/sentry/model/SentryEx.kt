/*
 * Models an exception report as a list of exception values. A SentryEx is built either directly or
 * from a Throwable by walking its cause chain, outermost throwable first, with each entry made by
 * fromThrowable.
 */
package io.privonor.wave.sentry.model

import io.privonor.wave.ExceptionNameResolver
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SentryEx(
    val values: List<SentryExceptionValue> = emptyList(),
) {
    // Walks the cause chain and stops at the first throwable already seen.
    constructor(t: Throwable) : this(
        kotlin.run {
            val values = ArrayList<SentryExceptionValue>()
            // Throwable does not override equals, so this set compares by identity; a chain where
            // A is caused by B, which is caused by A, yields [A, B] and stops.
            val seen = HashSet<Throwable>()
            var cursor: Throwable? = t
            while (cursor != null && !seen.contains(cursor)) {
                values.add(SentryExceptionValue.fromThrowable(cursor))
                seen.add(cursor)
                cursor = cursor.cause
            }
            values
        }
    )

    @JsonClass(generateAdapter = true)
    data class SentryExceptionValue(
        val type: String,
        val value: String?,
        val module: String,
        val stacktrace: SentryStacktrace,
    ) {
        companion object {
            /**
             * The pair's first part becomes module and its second part becomes type; value stays
             * null when the throwable has no message.
             */
            fun fromThrowable(throwable: Throwable): SentryExceptionValue {
                val (module_, className) =
                    ExceptionNameResolver.splitClassName(throwable.javaClass.name)
                return SentryExceptionValue(
                    type = className,
                    value = throwable.message,
                    module = module_,
                    stacktrace = SentryStacktrace(throwable),
                )
            }
        }
    }
}
