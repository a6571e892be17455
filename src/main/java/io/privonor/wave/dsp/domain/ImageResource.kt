/*
 * Image ad link that passes url and adId straight to AdLink.
 */
package io.privonor.wave.dsp.domain

import io.privonor.wave.Serializable

@Serializable
class ImageResource(
    url: String,
    adId: String,
) : AdLink(
        url = url,
        adId = adId,
    )
