/*
 * Converts UIOptions to and from a JSON object with the keys video and endCard, handing each value
 * to the adapter for its nested type. fromJson accepts the keys in any order and skips unknown
 * ones. It requires both keys to be present and non-null. toJson writes them back under the same
 * names.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@ExperimentalStdlibApi
class UIOptionsJsonAdapter(moshi: Moshi) : JsonAdapter<UIOptions>() {
    private val options: JsonReader.Options = JsonReader.Options.of("video", "endCard")

    private val videoAdapter: JsonAdapter<UIOptions.Video> =
        moshi.adapter(UIOptions.Video::class.java, emptySet(), "video")

    private val endCardAdapter: JsonAdapter<UIOptions.EndCard> =
        moshi.adapter(UIOptions.EndCard::class.java, emptySet(), "endCard")

    override fun fromJson(reader: JsonReader): UIOptions {
        var video: UIOptions.Video? = null
        var endCard: UIOptions.EndCard? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for video or endCard throws unexpectedNull here, before the
                // rest of the object is read.
                0 -> video = videoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("video", "video", reader)
                1 -> endCard = endCardAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("endCard", "endCard", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys are reported only after endObject, and video is checked first, so an object
        // missing both keys names video in the error.
        if (video == null) {
            throw Util.missingProperty("video", "video", reader)
        }
        if (endCard == null) {
            throw Util.missingProperty("endCard", "endCard", reader)
        }
        return UIOptions(
            video = video,
            endCard = endCard,
        )
    }

    override fun toJson(writer: JsonWriter, value_: UIOptions?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("video")
        videoAdapter.toJson(writer, value_.video)
        writer.name("endCard")
        endCardAdapter.toJson(writer, value_.endCard)
        writer.endObject()
    }

    /**
     * The capacity 31 equals the result's length: 21 for the prefix, 9 for UIOptions and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("UIOptions").append(')')
    }
}
