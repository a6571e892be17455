/*
 * Converts UIOptions.EndCard to and from a JSON object with the keys hide and skipButton. hide is
 * a required primitive boolean, so a JSON null and a missing key both fail. skipButton goes
 * through a nullable adapter with no check, so it may be null or absent, and in either case it is
 * stored as null.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@ExperimentalStdlibApi
class UIOptions_EndCardJsonAdapter(moshi: Moshi) : JsonAdapter<UIOptions.EndCard>() {
    private val options: JsonReader.Options = JsonReader.Options.of("hide", "skipButton")

    private val hideAdapter: JsonAdapter<Boolean> =
        moshi.adapter(java.lang.Boolean.TYPE, emptySet(), "hide")

    private val skipButtonAdapter: JsonAdapter<UIOptions.SkipButton?> =
        moshi.adapter(UIOptions.SkipButton::class.java, emptySet(), "skipButton")

    override fun fromJson(reader: JsonReader): UIOptions.EndCard {
        var hide: Boolean? = null
        var skipButton: UIOptions.SkipButton? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> hide = hideAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("hide", "hide", reader)
                1 -> skipButton = skipButtonAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Consuming the value as well leaves the reader at the next name, so the
                    // following hasNext and selectName calls stay in step.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (hide == null) {
            throw Util.missingProperty("hide", "hide", reader)
        }
        return UIOptions.EndCard(
            hide = hide,
            skipButton = skipButton,
        )
    }

    override fun toJson(writer: JsonWriter, value_: UIOptions.EndCard?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hide")
        hideAdapter.toJson(writer, value_.hide)
        writer.name("skipButton")
        // A null skipButton is passed to its adapter as it is, under the same key that fromJson
        // reads.
        skipButtonAdapter.toJson(writer, value_.skipButton)
        writer.endObject()
    }

    /**
     * The capacity 39 equals the result's length: 21 for the prefix, 17 for UIOptions.EndCard and
     * 1 for the parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("UIOptions.EndCard").append(')')
    }
}
