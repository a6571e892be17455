/*
 * Defines the three top-level context types, numbered 1 to 3, and resolves protobuf numbers back
 * to constants through lookup, which both the adapter and the static fromValue call.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Context Type.
 */
enum class ContextType(override val value: Int) : WireEnum {
  CONTENT(1),
  SOCIAL(2),
  PRODUCT(3);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ContextType> = object : EnumAdapter<ContextType>(
        ContextType::class, Syntax.PROTO_2, null
    ) {
      override fun fromValue(value: Int): ContextType? = lookup(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ContextType? = lookup(value)

    fun lookup(value: Int): ContextType? = when (value) {
      1 -> CONTENT
      2 -> SOCIAL
      3 -> PRODUCT
      else -> null
    }
  }
}
