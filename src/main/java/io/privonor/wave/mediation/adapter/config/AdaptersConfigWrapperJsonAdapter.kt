/*
 * Converts AdaptersConfigWrapper to and from a JSON object with a single configs field, passing
 * each element to the AdapterConfig adapter obtained from moshi. Reading fails if configs is
 * absent or null, and writing fails on a null wrapper.
 */
package io.privonor.wave.mediation.adapter.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AdaptersConfigWrapperJsonAdapter(moshi: Moshi) : JsonAdapter<AdaptersConfigWrapper>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "configs"
    )

    /**
     * Built for List<AdapterConfig>, so every element goes through the AdapterConfig converter.
     */
    private val listOfAdapterConfigAdapter: JsonAdapter<List<AdapterConfig>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                AdapterConfig::class.java
            ), emptySet(), "configs"
        )

    override fun fromJson(reader: JsonReader): AdaptersConfigWrapper {
        var configs: List<AdapterConfig>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 matches the only option, configs; any other name yields -1.
            when (reader.selectName(options)) {
                0 -> configs = listOfAdapterConfigAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "configs",
                    "configs",
                    reader
                )

                -1 -> {
                    // Other keys are skipped, so extra fields in stored data do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only the presence of configs is checked; an empty list is accepted.
        return AdaptersConfigWrapper(
            configs = configs ?: throw Util.missingProperty("configs", "configs", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: AdaptersConfigWrapper?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("configs")
        listOfAdapterConfigAdapter.toJson(writer, value.configs)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AdaptersConfigWrapper)"
}
