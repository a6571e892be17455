/*
 * Caching an ad's creative: the file at its URL is copied into the app's cache folder and is valid
 * while it exists; a creative whose URL cannot be read is not cached; releasing an image deletes
 * its file.
 */
package io.privonor.wave.data

import android.content.Context
import io.privonor.wave.dsp.domain.ImageResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdLinkTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun cachedImageIsValidUntilReleased() {
        val source = File.createTempFile("creative", ".png").apply { writeText("image bytes") }
        val image = ImageResource(url = source.toURI().toString(), adId = "ad-1")

        assertTrue(image.cache(context))

        val cached = File(image.localPath!!)
        assertTrue(cached.path.startsWith(context.cacheDir.path))
        assertEquals("image bytes", cached.readText())
        assertEquals(cached.path, image.uri!!.path)

        image.release()
        assertFalse(cached.exists())
        assertFalse(image.isCacheValid)
    }

    @Test
    fun unreadableUrlIsNotCached() {
        val image = ImageResource(url = File(context.cacheDir, "missing.png").toURI().toString(), adId = "ad-1")

        assertFalse(image.cache(context))
        assertNull(image.localPath)
    }
}
