/*
 * The headers sent with every request to the wave servers: SDK version, SDK hash, package name,
 * and the user and wrapper values the app has set.
 */
package io.privonor.wave

import android.content.Context

class RequestHeaders(private val context: Context, private val users: UserStore) {

    @Volatile
    var sdkHash: String? = null

    fun values(): Map<String, String> {
        val values = linkedMapOf(
            "X-Sdk-Version" to SDK_VERSION,
            "X-Package-Name" to context.packageName,
        )
        sdkHash?.let { values["X-Sdk-Hash"] = it }
        users.userId?.let { values["X-User-Id"] = it }
        users.hashedUserId?.let { values["X-Hashed-User-Id"] = it }
        users.wrapper?.let { (name, version) ->
            values["X-Wrapper"] = name
            values["X-Wrapper-Version"] = version
        }
        return values
    }

    companion object {
        const val SDK_VERSION = "1.7.0"
    }
}
