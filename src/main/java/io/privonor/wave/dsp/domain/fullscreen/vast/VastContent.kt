/*
 * The content of a VAST ad: its video per orientation and the companion shown with it per
 * orientation. A companion is one of the kinds in the sealed Companion class; Static shows an
 * image resource.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import com.squareup.moshi.JsonClass
import io.privonor.wave.dsp.OrientationAwareValue
import io.privonor.wave.dsp.domain.ImageResource
import io.privonor.wave.dsp.domain.VideoResource

@JsonClass(generateAdapter = true)
class VastContent(
    val media: OrientationAwareValue<VideoResource>,
    val companion: OrientationAwareValue<Companion>,
) {
    /**
     * In JSON a companion is an object whose "type" names its kind ("static").
     */
    @JsonClass(generateAdapter = true)
    sealed class Companion {
        class Static(val resource: ImageResource?) : Companion()
    }
}
