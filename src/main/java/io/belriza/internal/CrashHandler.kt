/*
 * The sink the uncaught-exception handler feeds before the process dies; close is called when the
 * SDK shuts down.
 */
package io.belriza.internal

interface CrashHandler {
    fun reportUncaughtException(throwable: Throwable)

    fun close()
}
