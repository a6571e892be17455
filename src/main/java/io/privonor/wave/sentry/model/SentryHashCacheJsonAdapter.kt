/*
 * Reads and writes a SentryHashCache as {"hash": ..., "createdAt": ..., "timeout": ...}. hash and
 * timeout are required; when createdAt is absent the constructor's default (now) applies.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Built like the PendingRequestInfo adapter: three locals filled in any key order, then the
 * primary constructor or the defaults constructor depending on whether createdAt was seen.
 */
internal class SentryHashCacheJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryHashCache>() {

    /**
     * selectName indices: 0 hash, 1 createdAt, 2 timeout, -1 anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("hash", "createdAt", "timeout")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "hash")

    /**
     * One primitive long adapter serves both createdAt and timeout.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "createdAt")

    @Volatile
    private var constructorCache: Constructor<SentryHashCache>? = null

    override fun fromJson(reader: JsonReader): SentryHashCache {
        reader.beginObject()
        // Bit 1 stands for createdAt; reading that key clears it.
        var mask = -1
        var hash: String? = null
        // The 0L start is never used as a real time: if the key is absent it is passed to the
        // defaults constructor, which ignores it because bit 1 is still set.
        var createdAt: Long = 0L
        var timeout: Long? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> hash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hash", "hash", reader)
                1 -> {
                    // Only a missing key gets the default; an explicit null for createdAt fails
                    // the read.
                    createdAt = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> timeout = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("timeout", "timeout", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // hash is checked before timeout, so an object missing both reports hash.
        val checkedHash = hash ?: throw Util.missingProperty("hash", "hash", reader)
        val checkedTimeout = timeout ?: throw Util.missingProperty("timeout", "timeout", reader)
        // -3 is -1 with bit 1 cleared, meaning createdAt was read; e.g.
        // {"hash":"a","createdAt":5,"timeout":9} takes this branch with createdAt 5.
        if (mask == -3) {
            return SentryHashCache(hash = checkedHash, createdAt = createdAt, timeout = checkedTimeout)
        }
        // For {"hash":"a","timeout":9} the mask is still -1, so this path runs and the constructor
        // fills createdAt itself.
        val localConstructor = this.constructorCache
            ?: SentryHashCache::class.java.getDeclaredConstructor(
                String::class.java,
                Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorCache = it }
        // The trailing null fills the marker parameter of the defaults constructor.
        return localConstructor.newInstance(checkedHash, createdAt, checkedTimeout, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: SentryHashCache?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hash")
        stringAdapter.toJson(writer, value.hash)
        writer.name("createdAt")
        // createdAt is always written, so a round trip keeps the stored time instead of resetting
        // it to the default.
        longAdapter.toJson(writer, value.createdAt)
        writer.name("timeout")
        longAdapter.toJson(writer, value.timeout)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SentryHashCache)"
}
