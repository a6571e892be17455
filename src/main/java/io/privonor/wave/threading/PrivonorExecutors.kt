/*
 * Top-level helpers that reach ExecutorProvider's cpu, io and ui executors. Each has three forms:
 * with no arguments it returns the executor, with a delay it schedules the block after that time
 * (milliseconds by default), and with only a block it runs the block through execute.
 */
package io.privonor.wave.threading

import io.privonor.wave.ExecutorProvider
import io.privonor.wave.WaveExecutor
import java.util.concurrent.TimeUnit

/**
 * The executor is looked up from ExecutorProvider on every call rather than held in a field.
 */
fun cpuExecutor(): WaveExecutor = ExecutorProvider.cpu()

fun cpuExecutor(
    delay: Long, timeUnit: TimeUnit = TimeUnit.MILLISECONDS, f: () -> Unit
) {
    ExecutorProvider.cpu().schedule(delay, timeUnit, f)
}

fun ioExecutor(): WaveExecutor = ExecutorProvider.io()

fun ioExecutor(
    delay: Long, timeUnit: TimeUnit = TimeUnit.MILLISECONDS, f: () -> Unit
) {
    ExecutorProvider.io().schedule(delay, timeUnit, f)
}

fun uiExecutor(): WaveExecutor = ExecutorProvider.ui()

fun uiExecutor(
    delay: Long, timeUnit: TimeUnit = TimeUnit.MILLISECONDS, f: () -> Unit
) {
    ExecutorProvider.ui().schedule(delay, timeUnit, f)
}

fun cpuExecutor(f: () -> Unit) = ExecutorProvider.cpu().execute {
    f()
}

fun ioExecutor(f: () -> Unit) = ExecutorProvider.io().execute {
    f()
}

fun uiExecutor(f: () -> Unit) = ExecutorProvider.ui().execute {
    f()
}
