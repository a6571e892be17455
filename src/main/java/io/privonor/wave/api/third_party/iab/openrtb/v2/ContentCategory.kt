/*
 * Maps the one ContentCategory constant to and from its protobuf number through a Wire enum
 * adapter. Only 0 is known, and every path from a number to a constant goes through lookup.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Content Category
 */
enum class ContentCategory(override val value: Int) : WireEnum {
  UNDEFINED(0);

  companion object {
    /**
     * Unlike the other enums in this package, this adapter is given UNDEFINED rather than null as
     * its identity constant.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ContentCategory> = object : EnumAdapter<ContentCategory>(
        ContentCategory::class, Syntax.PROTO_2,
        UNDEFINED
    ) {
      override fun fromValue(value: Int): ContentCategory? = lookup(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ContentCategory? = lookup(value)

    fun lookup(value: Int): ContentCategory? = when (value) {
      0 -> UNDEFINED
      else -> null
    }
  }
}
