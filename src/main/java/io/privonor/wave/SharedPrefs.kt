/*
 * The SDK's key-value store: one Android SharedPreferences file. Objects are kept as the JSON
 * JsonConverter makes of them; a missing or unreadable value reads as null.
 */
package io.privonor.wave

import android.content.Context
import android.content.SharedPreferences

class SharedPrefs(context: Context, private val json: JsonConverter) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun <T> get(key: String, clazz: Class<T>): T? =
        prefs.getString(key, null)?.let { json.fromJson(clazz, it) }

    fun <T> put(key: String, value: T, clazz: Class<T>) {
        prefs.edit().putString(key, json.toJson(clazz, value)).apply()
    }

    fun getStringSet(key: String, default: Set<String>): Set<String> =
        prefs.getStringSet(key, null)?.toSet() ?: default

    fun putStringSet(key: String, value: Set<String>) {
        prefs.edit().putStringSet(key, value).apply()
    }

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        const val FILE_NAME = "io.privonor.wave.prefs"
    }
}
