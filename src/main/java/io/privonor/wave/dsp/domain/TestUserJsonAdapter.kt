/*
 * Reads and writes TestUser as a JSON object with the optional booleans active and realistic;
 * unknown keys are skipped, and toJson always writes both names.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class TestUserJsonAdapter(moshi: Moshi) : JsonAdapter<TestUser>() {
    private val options: JsonReader.Options = JsonReader.Options.of("active", "realistic")

    /**
     * The boxed Boolean type lets the adapter yield null, which both TestUser fields accept.
     */
    private val booleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "active")

    override fun toString(): String =
        buildString(30) {
            append("GeneratedJsonAdapter(").append("TestUser").append(')')
        }

    override fun fromJson(reader: JsonReader): TestUser {
        var active: Boolean? = null
        var realistic: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    active = booleanAdapter.fromJson(reader)
                }
                1 -> {
                    realistic = booleanAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // There is no missing-key check: an absent key and a JSON null both leave the field null,
        // so an empty object gives TestUser(null, null).
        return TestUser(
            active = active,
            realistic = realistic,
        )
    }

    override fun toJson(writer: JsonWriter, value: TestUser?) {
        // Only the TestUser itself must be non-null; its null fields are passed on to the boolean
        // adapter.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("active")
        booleanAdapter.toJson(writer, value.active)

        writer.name("realistic")
        booleanAdapter.toJson(writer, value.realistic)

        writer.endObject()
    }
}
