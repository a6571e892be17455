/*
 * Reads and writes a SentryMessage as {"formatted": "..."}; the key is required.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
/**
 * One instance per Moshi; the single required key keeps fromJson to one branch plus skipping.
 */
class SentryMessageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryMessage>() {

    private val options: JsonReader.Options = JsonReader.Options.of("formatted")

    /**
     * A non-null String adapter, so a JSON null for "formatted" fails instead of producing a
     * message.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "formatted")

    override fun fromJson(reader: JsonReader): SentryMessage {
        reader.beginObject()
        var formatted: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A repeated "formatted" key keeps the last value read.
                0 -> formatted = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("formatted", "formatted", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object without "formatted", such as {}, fails here after its end has been consumed.
        return SentryMessage(formatted ?: throw Util.missingProperty("formatted", "formatted", reader))
    }

    /**
     * A null message throws; callers holding an optional SentryMessage need the nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value: SentryMessage?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("formatted")
        stringAdapter.toJson(writer, value.formatted)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SentryMessage)"
}
