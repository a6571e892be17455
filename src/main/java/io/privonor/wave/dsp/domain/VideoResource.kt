/*
 * Video link whose cached file, beyond the base cache check, is verified with
 * MediaMetadataRetriever to hold a video track, with that retriever kept for pulling frame
 * bitmaps. isCacheValid creates and stores the retriever, getFrame reads from it and release frees
 * it. Frames are therefore available only after a successful validity check and before release.
 */
package io.privonor.wave.dsp.domain

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import io.privonor.wave.AdLogger
import io.privonor.wave.AdLogger.LogCategory
import io.privonor.wave.LogKeys
import com.squareup.moshi.JsonClass
import kotlin.math.max

@JsonClass(generateAdapter = true)
open class VideoResource(
    url: String,
    adId: String,
) : AdLink(
        url = url,
        adId = adId,
        false,
    ) {
    /**
     * Set only by createRetriever on success and cleared by release; getFrame returns null while
     * it is null.
     */
    @Transient
    private var retriever: MediaMetadataRetriever? = null

    /**
     * While this is true, every isCacheValid call reopens the file and repeats the video check;
     * setValidityCheckNeeded(false) leaves only the base check.
     */
    @Transient
    private var validityCheckNeeded = true

    private fun hasVideoContent(retriever: MediaMetadataRetriever): Boolean {
        // The platform returns a value for this key only when the media has video, so any non-null
        // string counts as video.
        val value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
        return value != null
    }

    private fun createRetriever(): MediaMetadataRetriever? {
        val retriever = MediaMetadataRetriever()

        try {
            // Any failure to open filePath is logged and reported to the caller as null.
            retriever.setDataSource(filePath)
            // The retriever of an earlier check is released before it is replaced.
            this.retriever?.release()
            this.retriever = retriever
        } catch (e: Exception) {
            retriever.release()
            AdLogger.logException(
                LogCategory.AdResource,
                "Error trying to create video metadata retriever",
                e,
                LogKeys.AdId to adId,
            )
            return null
        }

        return retriever
    }

    override val isCacheValid: Boolean
        @Synchronized
        get() {
            // invalid if the base cache check already fails
            if (!super.isCacheValid) {
                return false
            }
            // check that the cached file actually contains video content
            if (validityCheckNeeded) {
                AdLogger.logDebug(
                    LogCategory.AdResource,
                    "Checking the video cached file validity",
                    LogKeys.AdId to adId,
                    LogKeys.UrlKey to url,
                )

                val retriever = createRetriever() ?: run {
                    // If we cannot create the retriever, we assume that the file is broken
                    deleteFile()
                    return false
                }
                val hasVideoContent = hasVideoContent(retriever)
                if (!hasVideoContent) {
                    AdLogger.logWarning(
                        LogCategory.AdResource,
                        "Downloaded video resource has no video content",
                        LogKeys.AdId to adId,
                        LogKeys.UrlKey to url,
                    )

                    deleteFile()
                    // hasVideoContent is false here, so the caller gets false once the file is
                    // deleted.
                    return hasVideoContent
                }
            }

            return true
        }

    override fun release() {
        super.release()
        try {
            this.retriever?.release()
            this.retriever = null
        } catch (ex: Exception) {
            AdLogger.logException(LogCategory.Unknown, "Unknown error happened", ex)
        }
    }

    fun getFrame(timeMillis: Long): Bitmap? {
        var bitmap: Bitmap? = null
        if (this.retriever != null) {
            try {
                // Negative times are clamped to zero and milliseconds are converted to the
                // microseconds the retriever expects, so 1500 becomes 1500000 and -20 becomes 0.
                // OPTION_CLOSEST_SYNC returns the nearest key frame, not the exact time.
                bitmap = this.retriever?.getFrameAtTime(
                    max(timeMillis, 0L) * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            } catch (ex: Exception) {
                AdLogger.logException(
                    LogCategory.AdResource,
                    "Failed to retrieve video frame bitmap",
                    ex,
                    LogKeys.AdId to adId,
                )
            }
        }
        return bitmap
    }

    fun setValidityCheckNeeded(validityCheckNeeded: Boolean) {
        this.validityCheckNeeded = validityCheckNeeded
    }
}
