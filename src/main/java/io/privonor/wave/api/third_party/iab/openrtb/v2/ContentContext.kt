/*
 * Defines the content context codes 1 to 7 and converts them to and from protobuf numbers. The
 * Wire adapter and the static fromValue both resolve numbers through lookup, so all three agree on
 * which numbers are known.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Content Context.
 */
enum class ContentContext(override val value: Int) : WireEnum {
  VIDEO(1),
  GAME(2),
  MUSIC(3),
  APPLICATION(4),
  TEXT(5),
  OTHER(6),
  CONTEXT_UNKNOWN(7);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ContentContext> = object : EnumAdapter<ContentContext>(
        ContentContext::class, Syntax.PROTO_2, null
    ) {
      override fun fromValue(value: Int): ContentContext? = lookup(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ContentContext? = lookup(value)

    /**
     * Any number outside 1..7, including 0, yields null, which tells the adapter the number has no
     * constant.
     */
    fun lookup(value: Int): ContentContext? = when (value) {
      1 -> VIDEO
      2 -> GAME
      3 -> MUSIC
      4 -> APPLICATION
      5 -> TEXT
      6 -> OTHER
      7 -> CONTEXT_UNKNOWN
      else -> null
    }
  }
}
