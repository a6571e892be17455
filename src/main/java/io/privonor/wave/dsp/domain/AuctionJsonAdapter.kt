/*
 * Converts Auction to and from a JSON object. id, bidId and impressionId are required non-null
 * strings, while exchangeName is nullable with a null default. fromJson records in a bit mask
 * whether exchangeName appeared, then calls either the plain constructor or a reflective
 * defaults-aware constructor cached in constructorRef. Writing always emits all four keys in a
 * fixed order.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter
import java.lang.reflect.Constructor

class AuctionJsonAdapter(moshi: Moshi) :
    JsonAdapter<Auction>() {
    /**
     * Indexes 0 to 3 here must stay aligned with the when branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "id",
            "bidId",
            "impressionId",
            "exchangeName"
        )

    /**
     * One non-null String adapter serves all three required identifier fields.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java, emptySet(), "id"
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java, emptySet(),
            "exchangeName"
        )

    /**
     * Volatile so a constructor found on one thread is seen by others; a race only repeats the
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Auction>? = null

    override fun fromJson(reader: JsonReader): Auction {
        var id: String? = null
        var bidId: String? = null
        var impressionId: String? = null
        var exchangeName: String? = null
        // All bits start set, meaning every defaultable parameter falls back to its default;
        // exchangeName is the fourth constructor parameter, so it owns bit 3.
        var mask0 = -1

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // A required field given as JSON null fails at once with unexpectedNull. This
                    // is distinct from missingProperty, which is raised after the loop when the
                    // key never appears.
                    if (id == null) {
                        throw Util.unexpectedNull(
                            "id", "id",
                            reader
                        )
                    }
                }
                1 -> {
                    bidId = stringAdapter.fromJson(reader)
                    if (bidId == null) {
                        throw Util.unexpectedNull(
                            "bidId",
                            "bidId", reader
                        )
                    }
                }
                2 -> {
                    impressionId = stringAdapter.fromJson(reader)
                    if (impressionId == null) {
                        throw Util.unexpectedNull(
                            "impressionId",
                            "impressionId", reader
                        )
                    }
                }
                3 -> {
                    exchangeName = nullableStringAdapter.fromJson(reader)
                    // Unlike the required fields, an explicit null is accepted and still clears
                    // bit 3, because null counts as a supplied value here; -1 becomes 0xfffffff7.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        @Suppress(
            "DEPRECATED_IDENTITY_EQUALS",
            "KotlinIdentityEquals"
        )
        // Equality means exchangeName was present, even as null, so the direct constructor is
        // used; the required fields are checked first because the locals are nullable.
        if (mask0 == 0xfffffff7.toInt()) {
            if (id == null) {
                throw Util.missingProperty("id", "id", reader)
            }
            if (bidId == null) {
                throw Util.missingProperty("bidId", "bidId", reader)
            }
            if (impressionId == null) {
                throw Util.missingProperty("impressionId", "impressionId", reader)
            }

            return Auction(id, bidId, impressionId, exchangeName)
        } else {
            // Reached when exchangeName was absent, so mask0 is still -1. Passed that mask and a
            // trailing marker, the defaults constructor fills exchangeName with its null default.
            val localConstructor: Constructor<Auction>? =
                this.constructorRef
            val constructor = localConstructor
                ?: Auction::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }

            // Required fields are checked on this path too, and each throws missingProperty if its
            // key never appeared.
            return constructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                bidId ?: throw Util.missingProperty("bidId", "bidId", reader),
                impressionId ?: throw Util.missingProperty("impressionId", "impressionId", reader),
                exchangeName,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: Auction?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)

        writer.name("bidId")
        stringAdapter.toJson(writer, value.bidId)

        writer.name("impressionId")
        stringAdapter.toJson(writer, value.impressionId)

        writer.name("exchangeName")
        nullableStringAdapter.toJson(writer, value.exchangeName)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Auction)"
    }
}
