/*
 * Learns, on the UI thread, how PrivonorWave.initialize ended.
 */
package io.privonor.wave.sdk

import io.privonor.wave.AdException

interface PrivonorInitializationListener {
    fun onInitializationSuccess()
    fun onInitializationFailed(error: AdException)
}
