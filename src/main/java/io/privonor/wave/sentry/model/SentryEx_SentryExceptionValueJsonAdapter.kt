/*
 * Reads and writes a single exception value as a JSON object with type, value, module and
 * stacktrace keys. fromJson collects the four fields and calls the constructor directly, with no
 * mask and no reflection. type, module and stacktrace are required: an explicit null throws
 * unexpectedNull while reading, and an absent key throws missingProperty when building. value may
 * be null or absent.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SentryEx_SentryExceptionValueJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryEx.SentryExceptionValue>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "type",
        "value",
        "module",
        "stacktrace", )

    /**
     * Shared by type and module; non-null values are enforced by the checks in fromJson, not by
     * the adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "type", )

    /**
     * Requested the same way as stringAdapter, but here a null read is kept because value is
     * nullable.
     */
    private val valueAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "value", )

    private val stacktraceAdapter: JsonAdapter<SentryStacktrace> = moshi.adapter(
        SentryStacktrace::class.java,
        emptySet(),
        "stacktrace", )

    override fun fromJson(reader: JsonReader): SentryEx.SentryExceptionValue {
        reader.beginObject()
        var type: String? = null
        var value: String? = null
        var module: String? = null
        var stacktrace: SentryStacktrace? = null
        while (reader.hasNext()) {
            // Keys may arrive in any order, and a repeated key overwrites the earlier value.
            when (reader.selectName(this.options)) {
                0 -> {
                    type = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("type", "type", reader)
                }
                1 -> value = valueAdapter.fromJson(reader)
                2 -> {
                    module = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("module", "module", reader)
                }
                3 -> {
                    stacktrace = stacktraceAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("stacktrace", "stacktrace", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The checks run in parameter order, so when several keys are missing the error names type
        // first.
        return SentryEx.SentryExceptionValue(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            value = value,
            module = module ?: throw Util.missingProperty("module", "module", reader),
            stacktrace = stacktrace ?: throw Util.missingProperty("stacktrace", "stacktrace", reader),
        )
    }

    /**
     * All four keys are written on every call, and value is passed to its adapter even when null.
     */
    override fun toJson(writer: JsonWriter, value: SentryEx.SentryExceptionValue?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("value")
        valueAdapter.toJson(writer, value.value)
        writer.name("module")
        stringAdapter.toJson(writer, value.module)
        writer.name("stacktrace")
        stacktraceAdapter.toJson(writer, value.stacktrace)
        writer.endObject()
    }

    /**
     * The capacity 51 is the label length: 21 + 29 + 1.
     */
    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("SentryEx.SentryExceptionValue").append(')')
    }
}
