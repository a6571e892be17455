/*
 * Reads and writes a VastContent.Companion as a JSON object whose "type" names the kind:
 * {"type":"static","resource":{...}} is a Static companion. An unknown type is an error.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.privonor.wave.dsp.domain.ImageResource

/**
 * fromJson collects type and resource in any order and picks the subclass only when the object is
 * closed, so type may come after resource. toJson writes the type first and then the fields of
 * that kind. Static is the only kind either direction handles.
 */
internal class VastContent_CompanionJsonAdapter(moshi: Moshi) : JsonAdapter<VastContent.Companion>() {
    private val options: JsonReader.Options = JsonReader.Options.of("type", "resource")

    private val resourceAdapter: JsonAdapter<ImageResource?> =
        moshi.adapter(ImageResource::class.java, emptySet(), "resource")

    override fun toString(): String = "GeneratedJsonAdapter(VastContent.Companion)"

    override fun fromJson(reader: JsonReader): VastContent.Companion {
        var type: String? = null
        // A missing resource key leaves this null and still gives a Static companion without an
        // image.
        var resource: ImageResource? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> type = reader.nextString()
                1 -> resource = resourceAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    // Other keys are skipped whole, name and value, so extra fields next to type
                    // do no harm.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing type stays null and falls to the error: {"resource":{}} fails with "Unknown
        // companion type null".
        return when (type) {
            TYPE_STATIC -> VastContent.Companion.Static(resource)
            else -> throw JsonDataException("Unknown companion type $type at ${reader.path}")
        }
    }

    override fun toJson(writer: JsonWriter, value: VastContent.Companion?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        when (value) {
            is VastContent.Companion.Static -> {
                writer.name("type").value(TYPE_STATIC)
                writer.name("resource")
                resourceAdapter.toJson(writer, value.resource)
            }
        }
        writer.endObject()
    }

    private companion object {
        /**
         * The same constant is matched when reading and written when writing, so both directions
         * agree on the type name.
         */
        const val TYPE_STATIC = "static"
    }
}
