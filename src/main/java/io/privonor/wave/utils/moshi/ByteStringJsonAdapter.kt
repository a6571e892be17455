/*
 * Maps JSON strings to okio ByteStrings by UTF-8 encoding on read, and decodes them back as UTF-8
 * on write.
 */
package io.privonor.wave.utils.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import okio.ByteString
import okio.ByteString.Companion.encode

class ByteStringJsonAdapter {

    @FromJson
    fun fromJson(json: String): ByteString {
        return json.encode(Charsets.UTF_8)
    }

    @ToJson
    fun toJson(byteString: ByteString): String {
        return byteString.string(Charsets.UTF_8)
    }
}
