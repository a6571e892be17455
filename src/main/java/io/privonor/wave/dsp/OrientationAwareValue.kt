/*
 * Holds an optional value per screen orientation; with portrait null and landscape 5, resolve
 * yields 5 in either orientation.
 */
package io.privonor.wave.dsp

import io.privonor.wave.DeviceSize
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OrientationAwareValue<T: Any> (
    val portrait: T?,
    val landscape: T?,
) {

    // Prefers the value for the current orientation and falls back to the other one.
    fun resolve(deviceSize: DeviceSize): T? {
        return if (deviceSize.isPortrait()) {
            portrait ?: landscape
        } else {
            landscape ?: portrait
        }
    }
}
