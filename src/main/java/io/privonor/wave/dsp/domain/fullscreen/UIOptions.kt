/*
 * Holds the display settings for a fullscreen ad as a Video section and an EndCard section, each
 * converted by its own adapter. UIOptionsJsonAdapter requires both sections, and
 * UIOptions_EndCardJsonAdapter requires hide but lets skipButton be absent.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.JsonClass
import io.privonor.wave.dsp.domain.ImageResource

@JsonClass(generateAdapter = true)
data class UIOptions(
    val video: Video,
    val endCard: EndCard,
) {
    @JsonClass(generateAdapter = true)
    data class Video(
        val installButton: InstallButton?,
        val skipButton: SkipButton?,
        val completionType: CompletionType?,
    ) {
        @JsonClass(generateAdapter = true)
        data class InstallButton(
            val icon: ImageResource,
            val timeout: Long,
        )

        enum class CompletionType {
            SKIP,
            LOOP,
            FREEZE,
        }
    }

    @JsonClass(generateAdapter = true)
    data class EndCard(
        val hide: Boolean,
        val skipButton: SkipButton?,
    )

    /**
     * SkipButton is used by both Video and EndCard, so changing it affects both sections; its
     * timeout may be null.
     */
    @JsonClass(generateAdapter = true)
    data class SkipButton(
        val type: SkipButtonType,
        val timeout: Long?,
    ) {
        enum class SkipButtonType {
            FAST_FORWARD,
            SKIP,
            CLOSE,
        }
    }
}
