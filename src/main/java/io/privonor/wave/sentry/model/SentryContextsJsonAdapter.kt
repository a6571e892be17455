/*
 * Reads and writes SentryContexts as a JSON object of named groups, each an object of strings:
 * {"os": {"name": "Android", ...}, ...}.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
/**
 * Hands the whole value to one Map adapter, so the JSON object is the map itself and no "values"
 * key appears on the wire.
 */
class SentryContextsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryContexts>() {

    /**
     * The nested type requires every group to be an object of string values; a number or nested
     * object inside a group makes the read fail.
     */
    private val valuesAdapter: JsonAdapter<Map<String, Map<String, String>>> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), ),
        emptySet(),
        "values", )

    override fun fromJson(reader: JsonReader): SentryContexts {
        // Only a top-level JSON null reaches the throw; an empty object gives SentryContexts with
        // an empty map.
        val values = valuesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("values", "contexts", reader)
        return SentryContexts(values)
    }

    override fun toJson(writer: JsonWriter, value: SentryContexts?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes the map with the same adapter fromJson uses, so output reads back into an equal
        // map.
        valuesAdapter.toJson(writer, value.values)
    }

    override fun toString(): String = "GeneratedJsonAdapter(SentryContexts)"
}
