/*
 * Names the SDK that sent an error report and its version.
 */
package io.privonor.wave.sentry.model

import io.privonor.wave.Serializable
import io.privonor.wave.debug.PrivonorWaveDebug

@Serializable
data class SentrySdk(
    val name: String = "privonor.wave.android",
    val version: String = PrivonorWaveDebug.getVersionName(),
)
