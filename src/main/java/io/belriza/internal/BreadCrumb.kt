/*
 * One timestamped trail entry (e.g. an activity resumed, an event published) recording what happened
 * before a crash.
 */
package io.belriza.internal

import org.json.JSONObject
import java.util.Date

class BreadCrumb @JvmOverloads constructor(
    val category: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun toJson(formatter: CrashFormatter): JSONObject = JSONObject()
        .put("timestamp", formatter.format(Date(timestamp)))
        .put("category", category)
        .put("message", message)
}
