/*
 * Holds two nullable flags, active and realistic, with no defaults.
 */
package io.privonor.wave.dsp.domain

import io.privonor.wave.Serializable

@Serializable
data class TestUser(
    val active: Boolean?,
    val realistic: Boolean?,
)
