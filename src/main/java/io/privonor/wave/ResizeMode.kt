/*
 * How AspectRatioFrameLayout reconciles its content's aspect ratio with the space it is given:
 * shrink to fit, keep the width, keep the height, or grow to cover.
 */
package io.privonor.wave

enum class ResizeMode {
    FIT,
    FIXED_WIDTH,
    FIXED_HEIGHT,
    ZOOM,
}
