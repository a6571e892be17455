/*
 * Reads and writes ImageResource as a JSON object holding the two required strings url and adId.
 * fromJson collects them in any order, skips other keys, and builds a new ImageResource only after
 * the closing brace; toJson writes both fields in a fixed order.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ImageResourceJsonAdapter(moshi: Moshi) : JsonAdapter<ImageResource>() {
    private val options: JsonReader.Options = JsonReader.Options.of("url", "adId")

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "url")

    override fun toString(): String =
        buildString(35) {
            append("GeneratedJsonAdapter(").append("ImageResource").append(')')
        }

    override fun fromJson(reader: JsonReader): ImageResource {
        var url: String? = null
        var adId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A key present with a JSON null fails at once through unexpectedNull, rather
                    // than being left for the missing-key check.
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
                    // Unknown keys are dropped along with their whole value, nested or not, so
                    // extra fields do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared fails here through missingProperty; if a key repeats, the last
        // value wins.
        return ImageResource(
            url = url ?: throw Util.missingProperty("url", "url", reader),
            adId = adId ?: throw Util.missingProperty("adId", "adId", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: ImageResource?) {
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
