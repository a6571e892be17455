/*
 * Reads and writes a SentryStacktrace as {"frames": [{"function": ..., "module": ...,
 * "filename": ..., "lineno": ...}, ...]}. function, module and lineno are required in a frame;
 * filename may be null.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
/**
 * Reads and writes frame objects inline through readFrame instead of looking up an adapter for
 * Frame.
 */
class SentryStacktraceJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryStacktrace>() {

    private val options: JsonReader.Options = JsonReader.Options.of("frames")

    /**
     * readFrame's branches rely on this order: 0 function, 1 module, 2 filename, 3 lineno.
     */
    private val frameOptions: JsonReader.Options = JsonReader.Options.of("function", "module", "filename", "lineno")

    /**
     * Shared by function and module; being non-null, it turns a JSON null for either into a
     * failure.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "function")

    /**
     * Only filename may be null; a missing or null "filename" leaves it null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "filename")

    /**
     * The primitive int type rejects a JSON null for lineno instead of producing a missing value.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "lineno")

    override fun fromJson(reader: JsonReader): SentryStacktrace {
        // Frames from every "frames" array are appended here in read order; with no "frames" key
        // the stacktrace has no frames.
        val frames = ArrayList<SentryStacktrace.Frame>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // A JSON null or any non-array value for "frames" fails at beginArray.
                    reader.beginArray()
                    while (reader.hasNext()) {
                        frames.add(readFrame(reader))
                    }
                    reader.endArray()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SentryStacktrace(frames)
    }

    /**
     * Called with the reader at a frame object's start; it consumes exactly that object so the
     * array loop can continue.
     */
    private fun readFrame(reader: JsonReader): SentryStacktrace.Frame {
        var function: String? = null
        var module: String? = null
        var filename: String? = null
        var lineno: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.frameOptions)) {
                0 -> function = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("function", "function", reader)
                // A repeated key in one frame keeps the last value read.
                1 -> module = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("module", "module", reader)
                2 -> filename = nullableStringAdapter.fromJson(reader)
                3 -> lineno = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lineno", "lineno", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are reported in the order function, module, lineno, and only after the
        // frame's closing brace is consumed.
        return SentryStacktrace.Frame(
            function = function ?: throw Util.missingProperty("function", "function", reader),
            module = module ?: throw Util.missingProperty("module", "module", reader),
            filename = filename,
            lineno = lineno ?: throw Util.missingProperty("lineno", "lineno", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: SentryStacktrace?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("frames")
        writer.beginArray()
        // Frames keep list order, so the outermost-first order set by SentryStacktrace survives a
        // round trip.
        for (frame in value.frames) {
            writer.beginObject()
            writer.name("function")
            stringAdapter.toJson(writer, frame.function)
            writer.name("module")
            stringAdapter.toJson(writer, frame.module)
            // filename is always named; a null one is emitted only when the writer serializes
            // nulls.
            writer.name("filename")
            nullableStringAdapter.toJson(writer, frame.filename)
            writer.name("lineno")
            intAdapter.toJson(writer, frame.lineno)
            writer.endObject()
        }
        writer.endArray()
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SentryStacktrace)"
}
