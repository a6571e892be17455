/*
 * The content of a VAST ad: its video per orientation and the companion shown with it per
 * orientation. A companion is one of the kinds in the sealed Companion class; Static shows an
 * image resource.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import io.privonor.wave.Serializable
import io.privonor.wave.dsp.OrientationAwareValue
import io.privonor.wave.dsp.domain.ImageResource
import io.privonor.wave.dsp.domain.VideoResource

@Serializable
class VastContent(
    val media: OrientationAwareValue<VideoResource>,
    val companion: OrientationAwareValue<Companion>,
) {
    /**
     * In JSON a companion is an object whose "type" names its kind ("static").
     */
    @Serializable
    sealed class Companion {
        class Static(val resource: ImageResource?) : Companion()
    }
}
