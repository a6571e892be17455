/*
 * Image ad link that passes url and adId straight to AdLink.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ImageResource(
    url: String,
    adId: String,
) : AdLink(
        url = url,
        adId = adId,
    )
