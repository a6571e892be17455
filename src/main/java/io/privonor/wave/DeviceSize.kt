/*
 * A screen size (pixels or dp alike); it is portrait when it is at least as tall as it is wide.
 */
package io.privonor.wave

class DeviceSize(
    val width: Int,
    val height: Int,
) {
    fun isPortrait(): Boolean = height >= width
}
