/*
 * Playback settings of a VAST ad's video; muted is null when the ad does not say.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class VideoConfig(
    val muted: Boolean? = null,
)
