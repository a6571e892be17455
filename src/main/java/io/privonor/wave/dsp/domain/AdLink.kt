/*
 * A creative file of an ad, given by its URL. cache downloads it once into the app's cache folder
 * (a name derived from the URL, so ads sharing a URL share the file) and sets localPath; filePath
 * and uri name the same file. isCacheValid holds while that file exists and is not empty. release
 * deletes the file unless deleteOnRelease is false, in which case it stays for the next ad that
 * uses the same URL.
 */
package io.privonor.wave.dsp.domain

import android.content.Context
import android.net.Uri
import io.privonor.wave.AdLogger
import io.privonor.wave.AdLogger.LogCategory
import io.privonor.wave.LogKeys
import java.io.File
import java.net.URL
import java.security.MessageDigest

abstract class AdLink(
    val url: String,
    val adId: String,
    private val deleteOnRelease: Boolean = true,
) {
    /**
     * Set once the file is in the cache folder, cleared when it is deleted; never serialized.
     */
    @Transient
    var localPath: String? = null
        private set

    val filePath: String
        get() = localPath ?: ""

    val uri: Uri?
        get() = localPath?.let { Uri.fromFile(File(it)) }

    open val isCacheValid: Boolean
        get() = localPath?.let { File(it).let { file -> file.isFile && file.length() > 0 } } ?: false

    /**
     * Blocking: call it off the main thread. A file already cached for the URL is reused; a new
     * download goes to a temporary file first, so a broken transfer leaves no partial file.
     */
    @Synchronized
    fun cache(context: Context): Boolean {
        val dir = File(context.cacheDir, CACHE_DIR).apply { mkdirs() }
        val file = File(dir, fileName())
        if (!(file.isFile && file.length() > 0)) {
            val tmp = File(dir, file.name + ".tmp")
            try {
                val connection = URL(url).openConnection().apply {
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                }
                connection.getInputStream().use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }
                if (!tmp.renameTo(file)) {
                    tmp.delete()
                    return false
                }
            } catch (e: Exception) {
                tmp.delete()
                AdLogger.logException(
                    LogCategory.AdResource,
                    "Failed to download ad resource",
                    e,
                    LogKeys.AdId to adId,
                    LogKeys.UrlKey to url,
                )
                return false
            }
        }
        localPath = file.path
        return isCacheValid
    }

    protected fun deleteFile() {
        localPath?.let { File(it).delete() }
        localPath = null
    }

    open fun release() {
        if (deleteOnRelease) {
            deleteFile()
        }
    }

    private fun fileName(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val CACHE_DIR = "privonor_wave_ads"
        const val TIMEOUT_MS = 15_000
    }
}
