/*
 * Posts one protobuf request to a wave server on the io executor and reports the outcome on the
 * cpu executor. The path comes from the request type; success is an HTTP 2xx answer (decoded when
 * an answer type is given). I/O failures reach onError as IOException, other answers as
 * RpcException. withRetry tries up to three times, backing off, after I/O failures and 5xx answers.
 */
package io.privonor.wave

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import io.privonor.wave.api.billing_tracker.service.v1.NotifyRequest
import io.privonor.wave.api.config.service.v1.GetConfigRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdRequest
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.ioExecutor
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Each instance carries one request message, the auth headers and base URL to send it with, and an
 * attempt limit; create gives one attempt. Both execute forms hand send a byte handler: the plain
 * form ignores the body, and the typed form decodes it. send posts on the io executor and uses the
 * exception to decide whether to schedule another attempt; only the final outcome crosses to the
 * cpu executor.
 */
class RpcClient private constructor(
    private val request: Message<*, *>,
    private val authHeaders: AuthHeaders,
    private val attempts: Int,
) {

    class RpcException(message: String, cause: Throwable? = null, val code: Int? = null) :
        AdException(message, cause)

    /**
     * Returns a new client; the receiver keeps its own attempt limit.
     */
    fun withRetry(): RpcClient = RpcClient(request, authHeaders, RETRY_ATTEMPTS)

    fun execute(onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        send(1, { onSuccess() }, onError)
    }

    fun <R> execute(answer: ProtoAdapter<R>, onSuccess: (R) -> Unit, onError: (Throwable) -> Unit) {
        send(1, { bytes ->
            val decoded = try {
                answer.decode(bytes)
            } catch (e: Exception) {
                // A decode failure reaches onError after the HTTP exchange has already succeeded,
                // so it is never retried.
                onError(RpcException("Undecodable answer", e))
                return@send
            }
            onSuccess(decoded)
        }, onError)
    }

    private fun send(attempt: Int, onAnswer: (ByteArray) -> Unit, onError: (Throwable) -> Unit) {
        ioExecutor {
            val result = try {
                Result.success(post())
            } catch (t: Throwable) {
                Result.failure(t)
            }
            val error = result.exceptionOrNull()
            // Only I/O failures and answers with a code of 500 or more are retried; a 4xx
            // RpcException or a request with no endpoint fails at once. A null code counts as 0.
            val retryable = error is IOException || (error is RpcException && (error.code ?: 0) >= 500)
            // attempt starts at 1, so with three attempts there are at most two retries.
            if (error != null && retryable && attempt < attempts) {
                // The delay grows with the attempt: 1000 ms before the second try, 2000 ms before
                // the third.
                ioExecutor(BACKOFF_MS * attempt) { send(attempt + 1, onAnswer, onError) }
            } else {
                cpuExecutor {
                    // Exactly one of onAnswer and onError runs, and it runs on the cpu executor.
                    result.fold(onAnswer, onError)
                }
            }
        }
    }

    private fun post(): ByteArray {
        // path is evaluated before any connection opens, so an unknown request type throws here;
        // send's catch picks it up, and it is not retried.
        val connection = URL(authHeaders.baseUrl + path(request)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", CONTENT_TYPE)
            connection.setRequestProperty("Accept", CONTENT_TYPE)
            authHeaders.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(request.encode()) }
            val code = connection.responseCode
            if (code !in 200..299) {
                throw RpcException("HTTP $code", code = code)
            }
            // Reached only on a 2xx answer; the whole body is read into memory.
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // disconnect runs both on success and after any throw.
            connection.disconnect()
        }
    }

    companion object {
        private const val CONTENT_TYPE = "application/x-protobuf"
        private const val TIMEOUT_MS = 10_000
        private const val RETRY_ATTEMPTS = 3
        private const val BACKOFF_MS = 1_000L

        fun create(request: Message<*, *>, authHeaders: AuthHeaders): RpcClient =
            RpcClient(request, authHeaders, 1)

        private fun path(request: Message<*, *>): String = when (request) {
            is GetConfigRequest -> "/v1/config"
            is RequestAdRequest -> "/v1/ads"
            is NotifyRequest -> "/v1/notify"
            else -> throw IllegalArgumentException("No endpoint for ${request::class.java.simpleName}")
        }
    }
}
