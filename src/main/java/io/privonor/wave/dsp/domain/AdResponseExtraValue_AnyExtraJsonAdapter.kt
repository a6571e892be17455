/*
 * Converts AnyExtra to and from a JSON object with the keys typeUrl and value. typeUrl is
 * required, while value has a default of ByteString.EMPTY. fromJson tracks in a bit mask whether
 * value was seen, then picks between the plain constructor and Kotlin's defaults-aware
 * constructor. That second constructor is looked up once by reflection and cached in
 * constructorRef.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter
import java.lang.reflect.Constructor
import okio.ByteString

class AdResponseExtraValue_AnyExtraJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AdResponseExtraValue.AnyExtra>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "typeUrl",
            "value"
        )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "typeUrl"
    )

    private val byteStringAdapter: JsonAdapter<okio.ByteString> = moshi.adapter(
        okio.ByteString::class.java, emptySet(),
        "value"
    )

    /**
     * Volatile so a constructor found on one thread is visible to others; if two threads race,
     * each just repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AdResponseExtraValue.AnyExtra>? = null

    override fun fromJson(reader: JsonReader): AdResponseExtraValue.AnyExtra {
        var typeUrl: String? = null
        var value_: okio.ByteString? = null
        // Starts with every bit set (-1 is 0xffffffff), meaning every parameter still takes its
        // default; bit 1 belongs to value, the second constructor parameter.
        var mask0 = -1

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    typeUrl = stringAdapter.fromJson(reader)
                    if (typeUrl == null) {
                        throw Util.unexpectedNull(
                            "typeUrl",
                            "typeUrl", reader
                        )
                    }
                }
                1 -> {
                    value_ = byteStringAdapter.fromJson(reader)
                    // An explicit null for value is rejected even though a missing value is
                    // allowed, so absence and null are treated differently.
                    if (value_ == null) {
                        throw Util.unexpectedNull(
                            "value_",
                            "value", reader
                        )
                    }
                    // Clearing bit 1 turns -1 into 0xfffffffd, recording that value was supplied
                    // and must not be replaced by the default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Equality means value was supplied, so the ordinary constructor is called directly
        // without reflection.
        if (mask0 == 0xfffffffd.toInt()) {
            if (typeUrl == null) {
                throw Util.missingProperty("typeUrl", "typeUrl", reader)
            }
            value_ as okio.ByteString
            return AdResponseExtraValue.AnyExtra(typeUrl, value_)
        } else {
            // Reached when value was absent, so mask0 is still -1 and value_ is null. Given that
            // mask and a trailing marker argument, the defaults constructor substitutes
            // ByteString.EMPTY, and typeUrl is still required on this path.
            val localConstructor: Constructor<AdResponseExtraValue.AnyExtra>? =
                this.constructorRef
            val constructor = localConstructor
                ?: AdResponseExtraValue.AnyExtra::class.java.getDeclaredConstructor(
                    String::class.java,
                    okio.ByteString::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }

            return constructor.newInstance(
                typeUrl ?: throw Util.missingProperty("typeUrl", "typeUrl", reader),
                value_,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: AdResponseExtraValue.AnyExtra?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("typeUrl")
        stringAdapter.toJson(writer, value.typeUrl)

        writer.name("value")
        byteStringAdapter.toJson(writer, value.value)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(AdResponseExtraValue.AnyExtra)"
    }
}
