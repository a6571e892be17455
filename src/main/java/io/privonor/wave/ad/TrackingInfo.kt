/*
 * Two nullable video flags that both default to null when not given.
 */
package io.privonor.wave.ad

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class TrackingInfo(
    val videoPlayed: Boolean? = null,
    val videoCached: Boolean? = null,
)
