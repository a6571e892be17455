/*
 * Converts AdapterConfig to and from JSON, reading the object field by field against one name
 * table and writing all four fields back in a fixed order. Reading fails when manifest is absent
 * or null, or when timeout is null, while a missing timeout falls back to the default.
 */
package io.privonor.wave.mediation.adapter.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.privonor.wave.mediation.AdapterManifest

class AdapterConfigJsonAdapter(moshi: Moshi) : JsonAdapter<AdapterConfig>() {

    /**
     * selectName returns the position in this list, so the order must match the when branches in
     * fromJson; unknown names give -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "manifest",
        "appId",
        "extra",
        "timeout"
    )

    private val adapterManifestAdapter: JsonAdapter<AdapterManifest> =
        moshi.adapter(AdapterManifest::class.java, emptySet(), "manifest")

    /**
     * Shared by appId and extra, which both accept null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "appId")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "timeout")

    override fun fromJson(reader: JsonReader): AdapterConfig {
        var manifest: AdapterManifest? = null
        var appId: String? = null
        var extra: String? = null
        // Stays null until the field is seen, which separates an absent timeout from one given
        // explicitly.
        var timeout: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> manifest = adapterManifestAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "manifest",
                    "manifest",
                    reader
                )

                1 -> appId = nullableStringAdapter.fromJson(reader)
                2 -> extra = nullableStringAdapter.fromJson(reader)
                // An explicit JSON null for timeout is an error, unlike leaving the field out.
                3 -> timeout = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "timeout",
                    "timeout",
                    reader
                )

                -1 -> {
                    // Unknown fields are skipped, so payloads with extra keys still parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, an object with a manifest but no timeout yields timeout 60000.
        return AdapterConfig(
            manifest = manifest ?: throw Util.missingProperty("manifest", "manifest", reader),
            appId = appId,
            extra = extra,
            timeout = timeout ?: AdapterConfig.DEFAULT_INIT_TIMEOUT,
        )
    }

    /**
     * A null value throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: AdapterConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("manifest")
        adapterManifestAdapter.toJson(writer, value.manifest)
        writer.name("appId")
        nullableStringAdapter.toJson(writer, value.appId)
        writer.name("extra")
        nullableStringAdapter.toJson(writer, value.extra)
        writer.name("timeout")
        longAdapter.toJson(writer, value.timeout)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AdapterConfig)"
}
