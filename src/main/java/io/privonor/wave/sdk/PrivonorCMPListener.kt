/*
 * Told when openConsentScreen has finished.
 */
package io.privonor.wave.sdk

interface PrivonorCMPListener {
    fun onFinished()
}
