/*
 * Stands in for the wave billing tracker and error-report endpoint: POST /v1/notify takes a
 * NotifyRequest and POST /v1/errors a SentryEvent as JSON; both are recorded. While a test sets it
 * failing, notices are refused with 400. HTTP on 127.0.0.1, on a port chosen at start, or mounted
 * on the ad server stand-in so both share one base URL.
 */
package stubs.wave

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.privonor.wave.api.billing_tracker.service.v1.NotifyRequest
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BillingTracker {
    private var server: HttpServer? = null
    private val notices = CopyOnWriteArrayList<NotifyRequest>()
    private val errorReports = CopyOnWriteArrayList<String>()

    /** Counts every notice that arrived, refused ones included. */
    @Volatile
    var attempts = 0
        private set

    @Volatile
    var failing = false

    val url: String
        get() = "http://127.0.0.1:" + server!!.address.port

    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/v1/notify") { notify(it) }
            createContext("/v1/errors") { error(it) }
            start()
        }
    }

    fun mountOn(adServer: AdServer) {
        adServer.mount("/v1/notify") { notify(it) }
        adServer.mount("/v1/errors") { error(it) }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The notices it accepted. */
    fun getNotices(): List<NotifyRequest> = notices.toList()

    fun getErrorReports(): List<String> = errorReports.toList()

    private fun notify(exchange: HttpExchange) {
        exchange.use {
            if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
            val request = try {
                NotifyRequest.ADAPTER.decode(exchange.requestBody.readBytes())
            } catch (e: Exception) {
                return exchange.sendResponseHeaders(400, -1)
            }
            synchronized(this) { attempts++ }
            if (failing) return exchange.sendResponseHeaders(400, -1)
            notices += request
            exchange.sendResponseHeaders(204, -1)
        }
    }

    private fun error(exchange: HttpExchange) {
        exchange.use {
            if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
            errorReports += String(exchange.requestBody.readBytes(), Charsets.UTF_8)
            exchange.sendResponseHeaders(204, -1)
        }
    }
}
