/*
 * Converts RetrievedAd to and from JSON objects with the keys response, createdAt and
 * trackingInfo, handing each value to an adapter obtained from moshi. Reading accepts the keys in
 * any order, skips unknown ones, and records in a bit mask whether the one defaultable parameter
 * was read. When trackingInfo is absent, it builds the object through the default-argument
 * constructor, looked up by reflection and then cached, so TrackingInfo() is used. Writing always
 * emits all three keys.
 */
package io.privonor.wave.ad

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.lang.reflect.Constructor

class RetrievedAdJsonAdapter(moshi: Moshi) : JsonAdapter<RetrievedAd>() {
    @Volatile
    private var cachedConstructor: Constructor<RetrievedAd>? = null
    /**
     * Key order fixes the indices selectName returns: 0 response, 1 createdAt, 2 trackingInfo, and
     * -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response", "createdAt", "trackingInfo")
    private val responseAdapter: JsonAdapter<RequestAdResponse> = moshi.adapter(RequestAdResponse::class.java, emptySet(), "response")
    private val createdAtAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "createdAt")
    private val trackingInfoAdapter: JsonAdapter<TrackingInfo> = moshi.adapter(TrackingInfo::class.java, emptySet(), "trackingInfo")

    override fun toString(): String =
        buildString(33) { append("GeneratedJsonAdapter(").append("RetrievedAd").append(')') }

    override fun fromJson(reader: JsonReader): RetrievedAd? {
        reader.beginObject()
        var response: RequestAdResponse? = null
        var createdAt: Long? = null
        var trackingInfo: TrackingInfo? = null
        // A set bit marks a constructor parameter that was not read and takes its default value
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for any known key throws instead of falling back, so only an absent
                // trackingInfo gets its default.
                0 -> response = responseAdapter.fromJson(reader) ?: throw Util.unexpectedNull("response", "response", reader)
                1 -> createdAt = createdAtAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
                2 -> {
                    trackingInfo = trackingInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trackingInfo", "trackingInfo", reader)
                    // -5 clears only bit 2 (value 4), the trackingInfo slot; response and
                    // createdAt have no defaults, so their bits stay set.
                    mask0 = mask0 and -5
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -5 means trackingInfo was read, so the direct constructor applies; the cast cannot fail
        // because a null read already threw. A missing response or createdAt throws in either
        // branch.
        if (mask0 == -5) {
            return RetrievedAd(
                response = response ?: throw Util.missingProperty("response", "response", reader),
                createdAt = createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader),
                trackingInfo = trackingInfo as TrackingInfo,
            )
        } else {
            val localConstructor = cachedConstructor
            // Threads share the constructor through the volatile field; if two race, each looks it
            // up and both get an equivalent constructor.
            val constructorToUse: Constructor<RetrievedAd> = localConstructor ?: RetrievedAd::class.java.getDeclaredConstructor(RequestAdResponse::class.java, Long::class.javaPrimitiveType, TrackingInfo::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also { cachedConstructor = it }
            // The mask is still -1 here, so the constructor applies TrackingInfo's default; the
            // trailing null fills the marker parameter.
            return constructorToUse.newInstance(
                response ?: throw Util.missingProperty("response", "response", reader),
                createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader),
                trackingInfo,
                mask0,
                null,
            )!!
        }
    }

    /**
     * Keys are written in a fixed order; a null value throws unless the adapter is wrapped with
     * nullSafe.
     */
    override fun toJson(writer: JsonWriter, value: RetrievedAd?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response")
        responseAdapter.toJson(writer, value.response)
        writer.name("createdAt")
        createdAtAdapter.toJson(writer, value.createdAt)
        writer.name("trackingInfo")
        trackingInfoAdapter.toJson(writer, value.trackingInfo)
        writer.endObject()
    }
}
