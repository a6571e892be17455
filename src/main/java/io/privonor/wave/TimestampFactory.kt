/*
 * Makes the timestamp a billing notice carries: the current instant.
 */
package io.privonor.wave

import java.time.Instant

object TimestampFactory {
    fun create(): Instant = Instant.ofEpochMilli(TimeProvider.now())
}
