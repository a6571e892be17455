/*
 * Reads and writes VideoConfig as a JSON object with the optional key muted; unknown keys are
 * skipped.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Reads the single optional key muted through Moshi's adapter for boxed Boolean. An absent key
 * leaves muted null, like the constructor default, and unknown keys are skipped. toJson always
 * names the key and passes the value to that same adapter.
 */
internal class VideoConfigJsonAdapter(moshi: Moshi) : JsonAdapter<VideoConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("muted")

    /**
     * javaObjectType asks for the boxed Boolean, because the field is nullable.
     */
    private val booleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "muted")

    override fun toString(): String = "GeneratedJsonAdapter(VideoConfig)"

    override fun fromJson(reader: JsonReader): VideoConfig {
        var muted: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The value comes through the delegate adapter, so a JSON null gives null and is
                // not an error.
                0 -> muted = booleanAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // No field is required, so an empty object {} gives a VideoConfig with muted null.
        return VideoConfig(muted = muted)
    }

    override fun toJson(writer: JsonWriter, value: VideoConfig?) {
        // Writing null fails; nullable values need the nullSafe wrapper.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("muted")
        booleanAdapter.toJson(writer, value.muted)
        writer.endObject()
    }
}
