/*
 * Two nullable video flags that both default to null when not given.
 */
package io.privonor.wave.ad

import io.privonor.wave.Serializable

@Serializable
public data class TrackingInfo(
    val videoPlayed: Boolean? = null,
    val videoCached: Boolean? = null,
)
