/*
 * Reads and writes VideoResource as a JSON object with the required strings url and adId, using
 * the same rules as the image adapter: unknown keys are skipped, a JSON null or a missing key is
 * rejected, and both fields are always written.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class VideoResourceJsonAdapter(moshi: Moshi) : JsonAdapter<VideoResource>() {
    private val options: JsonReader.Options = JsonReader.Options.of("url", "adId")

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "url")

    override fun toString(): String =
        buildString(35) {
            append("GeneratedJsonAdapter(").append("VideoResource").append(')')
        }

    override fun fromJson(reader: JsonReader): VideoResource {
        var url: String? = null
        var adId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null fails here at once; an absent key is caught only after the
                    // object ends.
                    url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "url",
                        "url",
                        reader
                    )
                }
                1 -> {
                    adId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "adId",
                        "adId",
                        reader
                    )
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The result is a new object with no retriever and its validity check still pending, so
        // isCacheValid must be queried before getFrame can return frames.
        return VideoResource(
            url = url ?: throw Util.missingProperty("url", "url", reader),
            adId = adId ?: throw Util.missingProperty("adId", "adId", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: VideoResource?) {
        // Only url and adId are written; the retriever and the check flag are not serialized, so a
        // round trip loses them.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value.url)

        writer.name("adId")
        stringAdapter.toJson(writer, value.adId)

        writer.endObject()
    }
}
