/*
 * Defines the fixed banner sizes as width and height pairs and maps either an XML attribute index
 * or an exact width and height back to one of them.
 */
package io.privonor.wave.sdk.banner

/**
 * Sizes available for banners.
 */
enum class PrivonorBannerSize(
    val width: Int, val height: Int
) {
    /**
     * Represents a standard mobile leaderboard banner size (320x50).
     */
    MOBILE_LEADERBOARD(320, 50),

    /**
     * Represents a medium rectangle banner size (300x250).
     */
    MREC(300, 250),

    /**
     * Represents a leaderboard banner size (728x90).
     */
    LEADERBOARD(728, 90);

    /**
     * True for every declared constant, since all widths and heights are positive.
     */
    internal fun isValid(): Boolean = width > 0 && height > 0

    companion object {
        // Maps the enum value of the bannerSize xml attribute to a size.
        fun fromStyleableInt(value: Int): PrivonorBannerSize? {
            return when (value) {
                0 -> MOBILE_LEADERBOARD
                1 -> MREC
                2 -> LEADERBOARD
                else -> null
            }
        }

        /**
         * Needs an exact match on both sides; any other pair, such as 320x100, falls back to
         * MOBILE_LEADERBOARD rather than null.
         */
        fun from(width: Int, height: Int): PrivonorBannerSize =
            values().firstOrNull { it.width == width && it.height == height } ?: MOBILE_LEADERBOARD
    }
}
