/*
 * Synchronous access to a SharedPreferences file for the crash reporter: getSharePrefWithIO opens
 * the file and runs the block on it, and putLong / remove write one key and commit before returning.
 */
package io.belriza.internal

import android.content.Context
import android.content.SharedPreferences

fun <T> getSharePrefWithIO(context: Context, name: String, mode: Int, block: SharedPreferences.() -> T): T =
    context.getSharedPreferences(name, mode).block()

fun SharedPreferences.putLong(key: String, value: Long): Boolean = edit().putLong(key, value).commit()

fun SharedPreferences.remove(key: String): Boolean = edit().remove(key).commit()
