/*
 * The SDK's three executors: cpu is one scheduled thread (the SDK's unsynchronized state is only
 * touched there), io is a small pool for network and disk, ui posts to the main looper. A task that
 * throws is logged and does not stop the executor.
 */
package io.privonor.wave

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object ExecutorProvider {
    private const val IO_THREADS = 3

    private val cpu: WaveExecutor by lazy { ServiceExecutor(ScheduledThreadPoolExecutor(1, threads("wave-cpu"))) }
    private val io: WaveExecutor by lazy { ServiceExecutor(ScheduledThreadPoolExecutor(IO_THREADS, threads("wave-io"))) }
    private val ui: WaveExecutor = MainExecutor()

    fun cpu(): WaveExecutor = cpu

    fun io(): WaveExecutor = io

    fun ui(): WaveExecutor = ui

    private fun threads(prefix: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { runnable ->
            Thread(runnable, "$prefix-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }

    private fun guarded(f: () -> Unit): Runnable = Runnable {
        try {
            f()
        } catch (t: Throwable) {
            AdLogger.error(AdLogger.LogCategory.Error, "Task failed", t)
        }
    }

    private class ServiceExecutor(private val service: ScheduledExecutorService) : WaveExecutor {
        override fun execute(f: () -> Unit) {
            service.execute(guarded(f))
        }

        override fun schedule(delay: Long, timeUnit: TimeUnit, f: () -> Unit) {
            service.schedule(guarded(f), delay, timeUnit)
        }
    }

    private class MainExecutor : WaveExecutor {
        override fun execute(f: () -> Unit) {
            Handler(Looper.getMainLooper()).post(guarded(f))
        }

        override fun schedule(delay: Long, timeUnit: TimeUnit, f: () -> Unit) {
            Handler(Looper.getMainLooper()).postDelayed(guarded(f), timeUnit.toMillis(delay))
        }
    }
}
