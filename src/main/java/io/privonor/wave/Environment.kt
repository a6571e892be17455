/*
 * The server environment every wave endpoint is reached through. Its base URL is the application's
 * manifest meta-data io.privonor.wave.BASE_URL, or the production URL when that is absent; it is
 * read when the SDK is attached to an application. Observers get the current environment at once
 * and each later change.
 */
package io.privonor.wave

import android.content.Context

object Environment {
    const val BASE_URL_KEY = "io.privonor.wave.BASE_URL"
    private const val DEFAULT_BASE_URL = "https://api.privonor.io"

    class Server(val name: String, val url: String)

    private val production = Server("production", DEFAULT_BASE_URL)

    @Volatile
    private var current: Server = production
    private val observers = mutableListOf<(Server) -> Unit>()

    fun current(): Server = current

    fun baseUrl(): String = current.url

    fun observe(observer: (Server) -> Unit) {
        val server = synchronized(observers) {
            observers += observer
            current
        }
        observer(server)
    }

    internal fun attach(context: Context) {
        val url = context.applicationInfo?.metaData?.getString(BASE_URL_KEY)
        val server = if (url.isNullOrBlank()) production else Server("custom", url.trimEnd('/'))
        val toNotify = synchronized(observers) {
            if (server.name == current.name && server.url == current.url) return
            current = server
            observers.toList()
        }
        toNotify.forEach { it(server) }
    }
}
