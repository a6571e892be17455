/*
 * Reads and writes a SentryEx as a JSON object with a single "values" key holding a list of
 * exception values, whose elements are converted by an adapter taken from Moshi. When the key is
 * present, fromJson calls the primary constructor. When the key is absent, it calls the cached
 * mask-taking constructor so that values takes its default.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor

class SentryExJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryEx>() {

    private val options: JsonReader.Options = JsonReader.Options.of("values", )

    private val valuesAdapter: JsonAdapter<List<SentryEx.SentryExceptionValue>> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            SentryEx.SentryExceptionValue::class.java, ),
        emptySet(),
        "values", )

    @Volatile
    private var constructorCache: Constructor<SentryEx>? = null

    override fun fromJson(reader: JsonReader): SentryEx {
        reader.beginObject()
        // Bit 0 stands for values; reading that key clears the bit and gives -2, which selects the
        // direct constructor, while an explicit null for values throws.
        var result = -1
        var values:List<SentryEx.SentryExceptionValue>? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    values = valuesAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("values", "values", reader)
                    result = result and 0x1.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (result == -2) {
            return SentryEx(
                values = values!!,
            )
        }
        // Reached only when result is still -1, so the bit for values is set and the constructor
        // uses the default empty list instead of the null passed; the cache is @Volatile so other
        // threads see the stored constructor.
        val localConstructor: Constructor<SentryEx> = this.constructorCache ?:
        SentryEx::class.java.getDeclaredConstructor(
            List::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also {
            this.constructorCache = it
        }
        return localConstructor.newInstance(
            values,
            result,
            null,
        )
    }

    /**
     * A null SentryEx must be written through a nullSafe wrapper; otherwise this throws.
     */
    override fun toJson(writer: JsonWriter, value: SentryEx?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("values")
        valuesAdapter.toJson(writer, value.values)
        writer.endObject()
    }

    /**
     * The capacity 30 matches the label length: 21 + 8 + 1.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("SentryEx").append(')')
    }
}
