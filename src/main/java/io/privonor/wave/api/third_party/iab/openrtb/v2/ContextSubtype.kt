/*
 * Defines context subtype codes in groups of tens (10s, 20s, 30s), with name prefixes that match
 * the ContextType constants, and converts them to and from protobuf numbers through lookup.
 * Nothing here checks that a subtype fits a given type.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Context Subtype.
 */
enum class ContextSubtype(override val value: Int) : WireEnum {
  CONTENT_GENERAL_OR_MIXED(10),
  CONTENT_ARTICLE(11),
  CONTENT_VIDEO(12),
  CONTENT_AUDIO(13),
  CONTENT_IMAGE(14),
  CONTENT_USER_GENERATED(15),
  SOCIAL_GENERAL(20),
  SOCIAL_EMAIL(21),
  SOCIAL_CHAT_IM(22),
  PRODUCT_SELLING(30),
  PRODUCT_MARKETPLACE(31),
  PRODUCT_REVIEW(32);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ContextSubtype> = object : EnumAdapter<ContextSubtype>(
        ContextSubtype::class, Syntax.PROTO_2, null
    ) {
      override fun fromValue(value: Int): ContextSubtype? = lookup(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ContextSubtype? = lookup(value)

    /**
     * Numbers in the gaps, such as 16 or 23, return null.
     */
    fun lookup(value: Int): ContextSubtype? = when (value) {
      10 -> CONTENT_GENERAL_OR_MIXED
      11 -> CONTENT_ARTICLE
      12 -> CONTENT_VIDEO
      13 -> CONTENT_AUDIO
      14 -> CONTENT_IMAGE
      15 -> CONTENT_USER_GENERATED
      20 -> SOCIAL_GENERAL
      21 -> SOCIAL_EMAIL
      22 -> SOCIAL_CHAT_IM
      30 -> PRODUCT_SELLING
      31 -> PRODUCT_MARKETPLACE
      32 -> PRODUCT_REVIEW
      else -> null
    }
  }
}
