/*
 * Converts AdResponseExtraValue to and from a JSON object whose five keys match its fields. Each
 * field is read and written through its own nullable adapter obtained from moshi. Every field is
 * nullable and has no default, so a missing key leaves null and no presence mask or reflective
 * constructor is needed. Reading skips unknown keys, and writing always emits all five keys in a
 * fixed order, whatever their values.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class AdResponseExtraValueJsonAdapter(moshi: Moshi) :
    JsonAdapter<AdResponseExtraValue>() {
    /**
     * Key order here fixes the indexes that the when branches in fromJson match on, so reordering
     * this list would route values into the wrong fields.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "anyValue",
            "stringValue",
            "intValue",
            "longValue",
            "floatValue"
        )

    private val nullableAnyNullableAnyAdapter: JsonAdapter<AdResponseExtraValue.AnyExtra?> =
        moshi.adapter(
            AdResponseExtraValue.AnyExtra::class.java, emptySet(),
            "anyValue"
        )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "stringValue"
    )

    /**
     * The boxed Integer class is requested because the field is Int? and a primitive class cannot
     * carry null; the Long and Float adapters below follow the same pattern.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType, emptySet(),
        "intValue"
    )

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(
        Long::class.javaObjectType, emptySet(),
        "longValue"
    )

    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(
        Float::class.javaObjectType, emptySet(),
        "floatValue"
    )

    override fun fromJson(reader: JsonReader): AdResponseExtraValue {
        reader.beginObject()

        var anyValue: AdResponseExtraValue.AnyExtra? = null
        var stringValue: String? = null
        var intValue: Int? = null
        var longValue: Long? = null
        var floatValue: Float? = null

        // Duplicate keys are not rejected, since a later occurrence overwrites the earlier one,
        // and nothing stops several typed slots from being filled at once.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> anyValue = nullableAnyNullableAnyAdapter.fromJson(reader)
                1 -> stringValue = nullableStringAdapter.fromJson(reader)
                2 -> intValue = nullableIntAdapter.fromJson(reader)
                3 -> longValue = nullableLongAdapter.fromJson(reader)
                4 -> floatValue = nullableFloatAdapter.fromJson(reader)
                -1 -> {
                    // A name absent from options comes back as -1, and both its name and value
                    // must be consumed to leave the reader positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        return AdResponseExtraValue(
            anyValue,
            stringValue,
            intValue,
            longValue,
            floatValue
        )
    }

    override fun toJson(writer: JsonWriter, value: AdResponseExtraValue?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("anyValue")
        nullableAnyNullableAnyAdapter.toJson(writer, value.anyValue)

        writer.name("stringValue")
        nullableStringAdapter.toJson(writer, value.stringValue)

        writer.name("intValue")
        nullableIntAdapter.toJson(writer, value.intValue)

        writer.name("longValue")
        nullableLongAdapter.toJson(writer, value.longValue)

        writer.name("floatValue")
        nullableFloatAdapter.toJson(writer, value.floatValue)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(AdResponseExtraValue)"
    }
}
