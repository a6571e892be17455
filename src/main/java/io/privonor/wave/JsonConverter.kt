/*
 * Holds the SDK's single Moshi instance and converts objects to and from JSON strings with it. The
 * instance knows the @JsonClass models (through their <Class>JsonAdapter classes), the
 * FullscreenAd subtypes keyed by "viewType", ByteString and Date values and the Wire messages.
 * fromJson returns null for input it cannot read instead of throwing.
 */
package io.privonor.wave

import com.squareup.moshi.Moshi
import com.squareup.wire.WireJsonAdapterFactory
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.utils.moshi.ByteStringJsonAdapter
import io.privonor.wave.utils.moshi.DateJsonAdapter

class JsonConverter {

    val moshi: Moshi = Moshi.Builder()
        .add(FullscreenAd.ViewTypeRegistry.viewTypePolymorphicFactory())
        .add(ByteStringJsonAdapter())
        .add(DateJsonAdapter())
        .add(WireJsonAdapterFactory())
        .build()

    fun <T> fromJson(clazz: Class<T>, json: String): T? {
        return try {
            moshi.adapter(clazz).fromJson(json)
        } catch (e: Exception) {
            null
        }
    }

    fun <T> toJson(clazz: Class<T>, value: T): String {
        return moshi.adapter(clazz).toJson(value)
    }
}
