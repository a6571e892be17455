/*
 * Converts TrackingInfo to and from JSON objects with the keys videoPlayed and videoCached,
 * reading both through one shared Boolean adapter. Unlike RetrievedAd's adapter, it accepts a JSON
 * null, which still counts as present and clears that key's bit in the mask. When both keys
 * appeared, it calls the constructor directly; otherwise the cached default-argument constructor
 * supplies the missing value. Writing always emits both keys.
 */
package io.privonor.wave.ad

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter
import java.lang.reflect.Constructor

class TrackingInfoJsonAdapter(moshi: Moshi) : JsonAdapter<TrackingInfo>() {
    @Volatile
    private var cachedConstructor: Constructor<TrackingInfo>? = null
    private val options: JsonReader.Options = JsonReader.Options.of("videoPlayed", "videoCached")
    private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "videoPlayed")

    override fun toString(): String =
        buildString(34) { append("GeneratedJsonAdapter(").append("TrackingInfo").append(')') }

    override fun fromJson(reader: JsonReader): TrackingInfo? {
        reader.beginObject()
        var videoPlayed: Boolean? = null
        var videoCached: Boolean? = null
        // A set bit marks a constructor parameter that was not read and takes its default value
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    videoPlayed = booleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    videoCached = booleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4 has bits 0 and 1 cleared, meaning both keys were read, possibly as null. Example:
        // with only videoPlayed present the mask is -1 and ~1 = -2, so the reflective path runs
        // with bit 1 still set and videoCached takes its default.
        if (mask0 == -4) {
            return TrackingInfo(
                videoPlayed = videoPlayed,
                videoCached = videoCached,
            )
        } else {
            val localConstructor = cachedConstructor
            val constructorToUse: Constructor<TrackingInfo> = localConstructor ?: TrackingInfo::class.java.getDeclaredConstructor(Boolean::class.javaObjectType, Boolean::class.javaObjectType, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also { cachedConstructor = it }
            // Passing mask0 lets the constructor tell an absent key, whose default applies, from
            // an explicit null; both end up as null here because the defaults are null.
            return constructorToUse.newInstance(videoPlayed, videoCached, mask0, null)!!
        }
    }

    override fun toJson(writer: JsonWriter, value: TrackingInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("videoPlayed")
        booleanAdapter.toJson(writer, value.videoPlayed)
        writer.name("videoCached")
        booleanAdapter.toJson(writer, value.videoCached)
        writer.endObject()
    }
}
