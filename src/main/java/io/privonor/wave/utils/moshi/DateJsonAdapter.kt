/*
 * Stores a Date in JSON as a string of epoch milliseconds, so "1000" reads as Date(1000).
 */
package io.privonor.wave.utils.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Date

class DateJsonAdapter {

    @FromJson
    fun fromJson(json: String): Date {
        // toLong throws NumberFormatException for a string that is not a whole number.
        return Date(json.toLong())
    }

    @ToJson
    fun toJson(date: Date): String {
        return date.time.toString()
    }
}
