/*
 * Lists seventeen creative attribute flags numbered 1 to 17 and maps them to and from protobuf
 * numbers through a Wire EnumAdapter. Each constant's value is what gets encoded. Decoding calls
 * the adapter's fromValue, which forwards to lookup, the same function the static fromValue uses.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Values run 1 to 17 in declaration order, so here ordinal equals value minus one (FLASH has
 * ordinal 16 and value 17). Code should still use value, since value is what gets encoded.
 */
enum class CreativeAttribute(override val value: Int) : WireEnum {
  AUDIO_AUTO_PLAY(1),
  AUDIO_USER_INITIATED(2),
  EXPANDABLE_AUTOMATIC(3),
  EXPANDABLE_CLICK_INITIATED(4),
  EXPANDABLE_ROLLOVER_INITIATED(5),
  VIDEO_IN_BANNER_AUTO_PLAY(6),
  VIDEO_IN_BANNER_USER_INITIATED(7),
  POP(8),
  PROVOCATIVE_OR_SUGGESTIVE(9),
  ANNOYING(10),
  SURVEYS(11),
  TEXT_ONLY(12),
  USER_INTERACTIVE(13),
  WINDOWS_DIALOG_OR_ALERT_STYLE(14),
  HAS_AUDIO_ON_OFF_BUTTON(15),
  AD_CAN_BE_SKIPPED(16),
  FLASH(17);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CreativeAttribute> = object : EnumAdapter<CreativeAttribute>(
        CreativeAttribute::class, Syntax.PROTO_2, null
    ) {
      override fun fromValue(value: Int): CreativeAttribute? = lookup(value)
    }

    @JvmStatic
    fun fromValue(value: Int): CreativeAttribute? = lookup(value)

    /**
     * Returns null for 0, negatives and anything above 17, so the adapter treats such numbers as
     * unknown constants.
     */
    fun lookup(value: Int): CreativeAttribute? = when (value) {
      1 -> AUDIO_AUTO_PLAY
      2 -> AUDIO_USER_INITIATED
      3 -> EXPANDABLE_AUTOMATIC
      4 -> EXPANDABLE_CLICK_INITIATED
      5 -> EXPANDABLE_ROLLOVER_INITIATED
      6 -> VIDEO_IN_BANNER_AUTO_PLAY
      7 -> VIDEO_IN_BANNER_USER_INITIATED
      8 -> POP
      9 -> PROVOCATIVE_OR_SUGGESTIVE
      10 -> ANNOYING
      11 -> SURVEYS
      12 -> TEXT_ONLY
      13 -> USER_INTERACTIVE
      14 -> WINDOWS_DIALOG_OR_ALERT_STYLE
      15 -> HAS_AUDIO_ON_OFF_BUTTON
      16 -> AD_CAN_BE_SKIPPED
      17 -> FLASH
      else -> null
    }
  }
}
