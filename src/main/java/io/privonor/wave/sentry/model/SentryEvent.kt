/*
 * One error report in the error-report format: message, level, exception, user and contexts, plus
 * the fields filled by default when an event is made (platform, a new event id, the time in epoch
 * seconds, this SDK's name and version, and an empty tag map). fromThrowable makes the event for
 * an error logged with an exception.
 */
package io.privonor.wave.sentry.model

import io.privonor.wave.SentryLevel
import com.squareup.moshi.JsonClass
import io.privonor.wave.TimeProvider
import java.util.UUID

@JsonClass(generateAdapter = true)
data class SentryEvent(
    val sentryMessage: SentryMessage?,
    val level: SentryLevel?,
    val platform: String = "java",
    val eventId: String = UUID.randomUUID().toString().replace("-", ""),
    val timestamp: Long = TimeProvider.now() / 1000,
    val sdk: SentrySdk = SentrySdk(),
    val logger: String?,
    val release: String?,
    val tags: MutableMap<String, String> = mutableMapOf(),
    val serverName: String?,
    val environment: String?,
    val sentryBreadcrumbs: SentryBreadcrumbs?,
    val sentryException: SentryEx?,
    val sentryUser: SentryUser,
    val sentryContexts: SentryContexts,
) {
    companion object {
        fun fromThrowable(
            throwable: Throwable,
            message: String?,
            level: SentryLevel,
            user: SentryUser,
            contexts: SentryContexts,
            logger: String? = null,
            environment: String? = null,
        ): SentryEvent = SentryEvent(
            sentryMessage = message?.let { SentryMessage(it) },
            level = level,
            logger = logger,
            release = SentrySdk().version,
            serverName = null,
            environment = environment,
            sentryBreadcrumbs = null,
            sentryException = SentryEx(throwable),
            sentryUser = user,
            sentryContexts = contexts,
        )
    }
}
