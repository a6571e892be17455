/*
 * Maps JSON strings to okio ByteStrings by UTF-8 encoding on read, and decodes them back as UTF-8
 * on write.
 */
package io.privonor.wave.utils.joshi

import io.privonor.wave.FromJson
import io.privonor.wave.ToJson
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
