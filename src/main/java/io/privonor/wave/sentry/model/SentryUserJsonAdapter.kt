/*
 * Reads and writes a SentryUser as {"id": ...}; id may be null or absent.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * The sole field is optional, so reading never throws for a missing or null id; only malformed
 * JSON fails.
 */
class SentryUserJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryUser>() {

    /**
     * Index 0 is "id"; any other key is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    override fun fromJson(reader: JsonReader): SentryUser {
        reader.beginObject()
        var id: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null and a missing key both give a null id, so {} and {"id":null} read
                // the same.
                0 -> id = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "id" appears twice, the last value wins.
        return SentryUser(id)
    }

    override fun toJson(writer: JsonWriter, value: SentryUser?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // A null id is written as JSON null only when the writer serializes nulls; otherwise the
        // output is {}, which reads back to the same SentryUser.
        nullableStringAdapter.toJson(writer, value.id)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SentryUser)"
}
