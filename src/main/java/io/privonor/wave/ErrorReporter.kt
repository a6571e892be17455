/*
 * Reports errors the SDK logs with an exception: each becomes a SentryEvent (the exception chain,
 * level, SDK, user and device contexts) posted as JSON to the error-report endpoint (POST
 * /v1/errors). A SentryHashCache kept in the shared preferences per error (category, message and
 * exception type and origin) stops the same error from being sent again within its timeout.
 * AdLogger hands errors to it once the SDK has started.
 */
package io.privonor.wave

import io.privonor.wave.sentry.model.SentryContexts
import io.privonor.wave.sentry.model.SentryEvent
import io.privonor.wave.sentry.model.SentryHashCache
import io.privonor.wave.sentry.model.SentryUser
import io.privonor.wave.threading.ioExecutor
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class ErrorReporter internal constructor(private val registry: ServiceRegistry) {

    private val reporting = ThreadLocal<Boolean>()

    fun report(category: AdLogger.LogCategory, message: String, throwable: Throwable) {
        // An error logged while reporting is not reported again.
        if (reporting.get() == true || !registry.isAttached()) return
        ioExecutor { build(category, message, throwable) }
    }

    private fun build(category: AdLogger.LogCategory, message: String, throwable: Throwable) {
        reporting.set(true)
        try {
            val hash = hash(category, message, throwable)
            val key = HASH_KEY_PREFIX + hash
            val now = TimeProvider.now()
            synchronized(this) {
                val cached = registry.prefs.get(key, SentryHashCache::class.java)
                if (cached != null && now - cached.createdAt < cached.timeout) return
                registry.prefs.put(key, SentryHashCache(hash, now, HASH_TIMEOUT_MS), SentryHashCache::class.java)
            }

            val event = SentryEvent.fromThrowable(
                throwable = throwable,
                message = message,
                level = SentryLevel.ERROR,
                user = SentryUser(registry.users.userId ?: registry.users.hashedUserId),
                contexts = SentryContexts.create(registry.application),
                logger = category.label,
                environment = Environment.current().name,
            )
            val body = registry.json.toJson(SentryEvent::class.java, event)
            val url = Environment.baseUrl() + PATH
            val headers = registry.headers.values()
            send(url, headers, body)
        } catch (e: Exception) {
            AdLogger.warn(AdLogger.LogCategory.Error, "Error report could not be made", "reason" to e.message)
        } finally {
            reporting.set(false)
        }
    }

    private fun send(url: String, headers: Map<String, String>, body: String) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                if (code !in 200..299) {
                    AdLogger.warn(AdLogger.LogCategory.Error, AdLogger.LogCategory.Network, "Error report refused", "code" to code)
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            AdLogger.warn(AdLogger.LogCategory.Error, AdLogger.LogCategory.Network, "Error report not sent", "reason" to e.message)
        }
    }

    private fun hash(category: AdLogger.LogCategory, message: String, throwable: Throwable): String {
        val origin = throwable.stackTrace.firstOrNull()?.toString() ?: ""
        val text = listOf(category.name, message, throwable.javaClass.name, origin).joinToString("|")
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val PATH = "/v1/errors"
        private const val HASH_KEY_PREFIX = "io.privonor.wave.SENTRY_HASH_"
        /** How long the same error is not reported again. */
        private const val HASH_TIMEOUT_MS = 60 * 60 * 1000L
        private const val TIMEOUT_MS = 10_000
    }
}
