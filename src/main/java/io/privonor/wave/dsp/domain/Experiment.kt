/*
 * Holds an experiment's group and name, plus an optional type defaulting to null.
 */
package io.privonor.wave.dsp.domain

import io.privonor.wave.Serializable

@Serializable
data class Experiment(
    val group: String?,
    val name: String?,
    val type: String? = null,
)
