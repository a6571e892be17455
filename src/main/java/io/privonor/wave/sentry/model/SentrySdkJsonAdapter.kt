/*
 * Reads and writes a SentrySdk as {"name": ..., "version": ...}; both keys are required.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
/**
 * Both keys are required on read even though SentrySdk's constructor has defaults; this adapter
 * never falls back to them.
 */
class SentrySdkJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentrySdk>() {

    private val options: JsonReader.Options = JsonReader.Options.of("name", "version")

    /**
     * Shared by name and version, though requested under the name "name".
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    override fun fromJson(reader: JsonReader): SentrySdk {
        reader.beginObject()
        var name: String? = null
        var version: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // An explicit null for either key fails at once instead of leaving the field
                // unset.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> version = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("version", "version", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // name is checked before version, so {} reports name as the missing property.
        return SentrySdk(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: SentrySdk?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("version")
        // Both values are non-null Strings, so the written object always carries both keys.
        stringAdapter.toJson(writer, value.version)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SentrySdk)"
}
