/*
 * The wall-clock time used by the ad model, in epoch milliseconds.
 */
package io.privonor.wave

object TimeProvider {
    fun now(): Long = System.currentTimeMillis()
}
