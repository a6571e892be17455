/*
 * Names the SDK that sent an error report and its version.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonClass
import io.privonor.wave.debug.PrivonorWaveDebug

@JsonClass(generateAdapter = true)
data class SentrySdk(
    val name: String = "privonor.wave.android",
    val version: String = PrivonorWaveDebug.getVersionName(),
)
