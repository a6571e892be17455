/*
 * Settings shared by every fullscreen ad shown: how long the close countdown of an ad without its
 * own skip timing runs, and whether videos start muted.
 */
package io.privonor.wave

class AdSettings {
    var closeButtonDelayMillis: Long = 5_000L

    var startMuted: Boolean = false
}
