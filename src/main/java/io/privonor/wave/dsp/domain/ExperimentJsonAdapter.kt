/*
 * Converts Experiment objects to and from JSON objects with the keys group, name and type, all
 * three read and written as nullable strings through one shared string adapter. fromJson walks the
 * object key by key and tracks in a bit mask whether type was seen. It then picks either the plain
 * constructor or a cached reflective one that lets Experiment fill in its own value for type.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ExperimentJsonAdapter(moshi: Moshi) : JsonAdapter<Experiment>() {
    /**
     * The position in this list is what selectName returns: 0 for group, 1 for name, 2 for type,
     * and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("group", "name", "type")

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "group")

    @Volatile
    private var constructorRef: Constructor<Experiment>? = null

    override fun toString(): String =
        buildString(32) {
            append("GeneratedJsonAdapter(").append("Experiment").append(')')
        }

    override fun fromJson(reader: JsonReader): Experiment {
        var group: String? = null
        var name: String? = null
        var type: String? = null
        reader.beginObject()
        // All bits set means every defaultable parameter is still missing; only bit 2, worth 4, is
        // ever cleared, and only by the type key.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    group = stringAdapter.fromJson(reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader)
                }
                2 -> {
                    type = stringAdapter.fromJson(reader)
                    // For example, -1 and 0xfffffffb gives 0xfffffffb, which is -5, the
                    // all-present value tested below. A JSON null for type still counts as
                    // present.
                    mask = mask and 0xfffffffb.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return if (mask == 0xfffffffb.toInt()) {
            Experiment(
                group = group,
                name = name,
                type = type
            )
        } else {
            // "type" was absent, so its default comes from the synthetic defaults constructor
            val constructorRef: Constructor<Experiment> = this.constructorRef
                ?: Experiment::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType!!,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            val result: Experiment = constructorRef.newInstance(
                group,
                name,
                type,
                mask,
                null
            )
            result
        }
    }

    override fun toJson(writer: JsonWriter, value: Experiment?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("group")
        stringAdapter.toJson(writer, value.group)

        writer.name("name")
        stringAdapter.toJson(writer, value.name)

        writer.name("type")
        stringAdapter.toJson(writer, value.type)

        writer.endObject()
    }
}
