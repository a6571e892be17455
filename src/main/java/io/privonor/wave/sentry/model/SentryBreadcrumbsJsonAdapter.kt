/*
 * Reads and writes SentryBreadcrumbs as {"values": [{"timestamp": ..., "category": ...,
 * "message": ...}, ...]}. A breadcrumb needs its timestamp; category and message may be null.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
/**
 * Reads and writes the breadcrumb objects inline through readBreadcrumb, so no separate adapter is
 * looked up for Breadcrumb.
 */
class SentryBreadcrumbsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryBreadcrumbs>() {

    /**
     * Index 0 is "values"; every other top-level key is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("values")

    /**
     * readBreadcrumb maps these indices to its branches: 0 timestamp, 1 category, 2 message.
     */
    private val breadcrumbOptions: JsonReader.Options = JsonReader.Options.of("timestamp", "category", "message")

    /**
     * The primitive long type makes Moshi's adapter reject a JSON null, which the elvis below
     * turns into an unexpectedNull error naming timestamp.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "timestamp")

    /**
     * Shared by category and message, though it was requested under the name "category".
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "category")

    override fun fromJson(reader: JsonReader): SentryBreadcrumbs {
        // Shared across the loop, so an object without "values" gives an empty list, and two
        // "values" arrays of 2 and 1 items give 3 breadcrumbs in read order.
        val values = ArrayList<SentryBreadcrumbs.Breadcrumb>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // beginArray fails on anything but an array, including a JSON null for
                    // "values".
                    reader.beginArray()
                    while (reader.hasNext()) {
                        values.add(readBreadcrumb(reader))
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
        return SentryBreadcrumbs(values)
    }

    /**
     * Expects the reader at the start of one breadcrumb object and leaves it just past that
     * object's end, so the array loop in fromJson can call it repeatedly.
     */
    private fun readBreadcrumb(reader: JsonReader): SentryBreadcrumbs.Breadcrumb {
        var timestamp: Long? = null
        var category: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.breadcrumbOptions)) {
                0 -> timestamp = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                // Absent or null both leave category null; the same holds for message.
                1 -> category = nullableStringAdapter.fromJson(reader)
                2 -> message = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SentryBreadcrumbs.Breadcrumb(
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
            category = category,
            message = message,
        )
    }

    override fun toJson(writer: JsonWriter, value: SentryBreadcrumbs?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("values")
        writer.beginArray()
        // Breadcrumbs are written in list order, so reading the output back yields the same
        // sequence.
        for (breadcrumb in value.values) {
            writer.beginObject()
            writer.name("timestamp")
            longAdapter.toJson(writer, breadcrumb.timestamp)
            // Both keys are always named; null category or message values appear only when the
            // writer serializes nulls.
            writer.name("category")
            nullableStringAdapter.toJson(writer, breadcrumb.category)
            writer.name("message")
            nullableStringAdapter.toJson(writer, breadcrumb.message)
            writer.endObject()
        }
        writer.endArray()
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SentryBreadcrumbs)"
}
