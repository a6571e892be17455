/*
 * Pairs the three LocationType constants with wire integers 1 to 3 for proto2 encoding. ADAPTER
 * converts numbers back through fromValue.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class LocationType(
    override val value: Int
) : WireEnum {
    GPS_LOCATION(1),
    IP(2),
    USER_PROVIDED(3);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<LocationType> = object : EnumAdapter<LocationType>(LocationType::class, Syntax.PROTO_2, null) {
            override fun fromValue(value: Int): LocationType? = LocationType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): LocationType? = when (value) {
            1 -> GPS_LOCATION
            2 -> IP
            3 -> USER_PROVIDED
            else -> null
        }
    }
}
