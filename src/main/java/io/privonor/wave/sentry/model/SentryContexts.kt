/*
 * Describes where an error happened, as named groups of string values ("os", "device", "app").
 * create reads them from the running app and device.
 */
package io.privonor.wave.sentry.model

import android.content.Context
import android.os.Build
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SentryContexts(
    val values: Map<String, Map<String, String>>,
) {
    companion object {
        fun create(context: Context): SentryContexts = SentryContexts(
            mapOf(
                "os" to mapOf("name" to "Android", "version" to (Build.VERSION.RELEASE ?: "")),
                "device" to mapOf(
                    "manufacturer" to (Build.MANUFACTURER ?: ""),
                    "model" to (Build.MODEL ?: ""),
                ),
                "app" to mapOf("app_identifier" to context.packageName),
            )
        )
    }
}
