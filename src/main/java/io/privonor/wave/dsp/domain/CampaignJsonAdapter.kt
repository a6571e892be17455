/*
 * Converts Campaign to and from a JSON object with four optional string keys. Every field is
 * nullable with no default, so a single nullable String adapter handles all of them. Missing keys
 * simply stay null, and no bit mask or reflective constructor is involved. Unknown keys are
 * skipped when reading, and writing always emits all four keys in a fixed order.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class CampaignJsonAdapter(moshi: Moshi) : JsonAdapter<Campaign>() {
    /**
     * Indexes 0 to 3 here must stay aligned with the when branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "id",
            "creativeId",
            "appBundle",
            "language"
        )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "id"
    )

    override fun fromJson(reader: JsonReader): Campaign {
        var id: String? = null
        var creativeId: String? = null
        var appBundle: String? = null
        var language: String? = null

        reader.beginObject()

        // A repeated key overwrites the value read for its earlier occurrence.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> creativeId = nullableStringAdapter.fromJson(reader)
                2 -> appBundle = nullableStringAdapter.fromJson(reader)
                3 -> language = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // -1 marks a name not in options, and skipping both name and value leaves the
                    // reader at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        return Campaign(id, creativeId, appBundle, language)
    }

    override fun toJson(writer: JsonWriter, value: Campaign?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)

        writer.name("creativeId")
        nullableStringAdapter.toJson(writer, value.creativeId)

        writer.name("appBundle")
        nullableStringAdapter.toJson(writer, value.appBundle)

        writer.name("language")
        nullableStringAdapter.toJson(writer, value.language)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Campaign)"
    }
}
