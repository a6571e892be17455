/*
 * A place to run SDK work: at once (in submission order) or after a delay.
 */
package io.privonor.wave

import java.util.concurrent.TimeUnit

interface WaveExecutor {
    fun execute(f: () -> Unit)
    fun schedule(delay: Long, timeUnit: TimeUnit, f: () -> Unit)
}
