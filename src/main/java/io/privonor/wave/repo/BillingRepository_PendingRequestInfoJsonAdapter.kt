/*
 * Reads and writes a BillingRepository.PendingRequestInfo as {"request": ..., "adRevenue": ...}.
 * The request (a NotifyRequest) is written in Wire's JSON form and is required; adRevenue may be
 * null, and when the key is absent the constructor's default applies.
 */
package io.privonor.wave.repo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.privonor.wave.api.billing_tracker.service.v1.NotifyRequest
import java.lang.reflect.Constructor

/**
 * One instance serves every PendingRequestInfo read and written through its Moshi; fromJson fills
 * two locals from the keys in any order, then builds the object either directly or through the
 * defaults constructor.
 */
internal class BillingRepository_PendingRequestInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BillingRepository.PendingRequestInfo>() {

    /**
     * selectName returns the index in this list, so 0 means "request", 1 means "adRevenue" and -1
     * any other key; the when branches below depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("request", "adRevenue")

    private val requestAdapter: JsonAdapter<NotifyRequest> =
        moshi.adapter(NotifyRequest::class.java, emptySet(), "request")

    /**
     * The boxed Double type lets a JSON null come back as null instead of failing the read.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "adRevenue")

    @Volatile
    private var constructorCache: Constructor<BillingRepository.PendingRequestInfo>? = null

    override fun fromJson(reader: JsonReader): BillingRepository.PendingRequestInfo {
        reader.beginObject()
        // Bit 1 stands for adRevenue; reading that key, even as null, clears it.
        var mask = -1
        var request: NotifyRequest? = null
        var adRevenue: Double? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null for request fails here, and a repeated "request" key overwrites the
                // earlier value.
                0 -> request = requestAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("request", "request", reader)
                1 -> {
                    adRevenue = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An absent request fails only after the whole object is consumed, so the error carries
        // the reader's path at the object's end.
        val checkedRequest = request ?: throw Util.missingProperty("request", "request", reader)
        // -1 with bit 1 cleared is -3 (…11111101), so this branch runs only when "adRevenue" was
        // read, even as null, and the primary constructor gets the read value.
        if (mask == -3) {
            return BillingRepository.PendingRequestInfo(request = checkedRequest, adRevenue = adRevenue)
        }
        // Reached with mask still -1: the parameter types name the defaults constructor, which
        // takes the mask and a marker after the real arguments.
        val localConstructor = this.constructorCache
            ?: BillingRepository.PendingRequestInfo::class.java.getDeclaredConstructor(
                NotifyRequest::class.java,
                Double::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorCache = it }
        // With bit 1 set, the constructor ignores the null adRevenue passed here and uses its own
        // default; the trailing null fills the marker slot.
        return localConstructor.newInstance(checkedRequest, adRevenue, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: BillingRepository.PendingRequestInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request")
        requestAdapter.toJson(writer, value.request)
        // The key is always named, but a null adRevenue is only emitted when the writer serializes
        // nulls; otherwise the key is dropped and a later read falls back to the constructor
        // default.
        writer.name("adRevenue")
        nullableDoubleAdapter.toJson(writer, value.adRevenue)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(BillingRepository.PendingRequestInfo)"
}
