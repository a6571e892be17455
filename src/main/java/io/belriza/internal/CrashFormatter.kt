/*
 * Formats crash and breadcrumb times as ISO-8601 UTC text with milliseconds, e.g.
 * 2024-05-01T12:30:00.250Z. Safe to use from several threads at once.
 */
package io.belriza.internal

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

class CrashFormatter {
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    fun format(date: Date): String = iso.format(Instant.ofEpochMilli(date.time))
}
