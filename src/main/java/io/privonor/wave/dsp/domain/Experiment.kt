/*
 * Holds an experiment's group and name, plus an optional type defaulting to null.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Experiment(
    val group: String?,
    val name: String?,
    val type: String? = null,
)
