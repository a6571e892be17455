/*
 * Ties the four LocationService constants to the wire integers 1 through 4 so they can be encoded
 * in proto2 messages. ADAPTER resolves decoded numbers through fromValue.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class LocationService(
    override val value: Int
) : WireEnum {
    IP2LOCATION(1),
    NEUSTAR(2),
    MAXMIND(3),
    NETACUITY(4);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<LocationService> = object : EnumAdapter<LocationService>(
            LocationService::class,
            Syntax.PROTO_2,
            null
        ) {
            override fun fromValue(value: Int): LocationService? = LocationService.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): LocationService? = when (value) {
            1 -> IP2LOCATION
            2 -> NEUSTAR
            3 -> MAXMIND
            4 -> NETACUITY
            else -> null
        }
    }
}
