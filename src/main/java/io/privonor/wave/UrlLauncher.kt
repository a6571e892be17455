/*
 * Opens a URL in whatever app handles it (browser, store). Never throws: a URL nothing can open,
 * or any other failure, gives false.
 */
package io.privonor.wave

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object UrlLauncher {
    fun open(context: Context, url: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
