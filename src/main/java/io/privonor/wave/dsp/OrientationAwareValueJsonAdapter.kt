/*
 * Converts OrientationAwareValue to and from a JSON object with "portrait" and "landscape" keys.
 * Both keys share one adapter for T, obtained once from the provider for the single type argument.
 * Reading tolerates missing and extra keys, and writing always emits both keys in a fixed order.
 */
package io.privonor.wave.dsp

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.lang.reflect.Type

internal class OrientationAwareValueJsonAdapter<T : Any>(moshi: Moshi, types: Array<Type>) :
    JsonAdapter<OrientationAwareValue<T>>() {
    private val options: JsonReader.Options
    private val valueAdapter: JsonAdapter<T>

    init {
        // The provider must pass exactly one type, the one for T; any other count fails at
        // construction.
        require(types.size == 1) { "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received " + types.size }

        options = JsonReader.Options.of("portrait", "landscape")
        valueAdapter = moshi.adapter(types[0], emptySet(), "portrait")
    }

    override fun toString(): String {
        return ("GeneratedJsonAdapter("
                + "OrientationAwareValue"
                + ')')
    }

    override fun fromJson(reader: JsonReader): OrientationAwareValue<T> {
        var portrait: T? = null
        var landscape: T? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for any other name, which is
            // skipped together with its value. A key that never appears leaves its side null, so
            // {} yields both values null.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> portrait = valueAdapter.fromJson(reader)

                1 -> landscape = valueAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return OrientationAwareValue<T>(portrait, landscape)
    }

    override fun toJson(writer: JsonWriter, value: OrientationAwareValue<T>?) {
        // Null is rejected here; callers must wrap this adapter in nullSafe to write null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("portrait")
        valueAdapter.toJson(writer, value.portrait)
        writer.name("landscape")
        valueAdapter.toJson(writer, value.landscape)
        writer.endObject()
    }
}
