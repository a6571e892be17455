/*
 * Converts FullscreenAd.InstallPrompt to and from a JSON object with three required string fields:
 * adId, url and params. Reading matches each key by its index in options, stores the value in a
 * local and checks only after the object ends that all three were seen. Writing always emits the
 * three keys in the same fixed order.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter

class FullscreenAd_InstallPromptJsonAdapter(moshi: Moshi) : JsonAdapter<FullscreenAd.InstallPrompt>() {
    /**
     * Index order here drives the when branches in fromJson: 0 is adId, 1 is url and 2 is params.
     * Reordering these names without reordering the branches would store values in the wrong
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("adId", "url", "params")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "adId")

    override fun toString(): String {
        return ("GeneratedJsonAdapter(" + "FullscreenAd.InstallPrompt" + ')'.toString())
    }

    /**
     * For {"adId":"a","url":"u","params":"p","x":1}, x is skipped and InstallPrompt(a, u, p) is
     * returned. If url is null, unexpectedNull is thrown while reading. If params is absent,
     * missingProperty is thrown after endObject. When a key repeats, the last value is kept.
     */
    override fun fromJson(reader: JsonReader): FullscreenAd.InstallPrompt {
        var adId: String? = null
        var url: String? = null
        var params: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    adId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adId", "adId", reader)
                }
                1 -> {
                    url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                }
                2 -> {
                    params = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params", "params", reader)
                }
            }
        }
        reader.endObject()

        // Presence checks run in the order adId, url, params, so when several fields are absent
        // only the first one is reported.
        return FullscreenAd.InstallPrompt(
            adId = adId ?: throw Util.missingProperty("adId", "adId", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader),
            params = params ?: throw Util.missingProperty("params", "params", reader)
        )
    }

    /**
     * A null value is rejected instead of written as JSON null; callers that need to write null
     * must wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: FullscreenAd.InstallPrompt?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("adId")
        stringAdapter.toJson(writer, value_.adId)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("params")
        stringAdapter.toJson(writer, value_.params)
        writer.endObject()
    }
}
