/*
 * Further property names used in the SDK's log lines.
 */
package io.privonor.wave

object LogProperties {
    object LogKeys {
        const val url = "url"
    }
}
