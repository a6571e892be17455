/*
 * Writes an ad server response as JSON text (Wire's JSON form of the message), for logs and
 * debugging.
 */
package io.privonor.wave

import com.squareup.moshi.Moshi
import com.squareup.wire.WireJsonAdapterFactory
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

object ResponseFormatter {
    private val adapter = Moshi.Builder()
        .add(WireJsonAdapterFactory())
        .build()
        .adapter(RequestAdResponse::class.java)

    fun format(response: RequestAdResponse): String = adapter.toJson(response)
}
