/*
 * Holds the three delivery method codes and their protobuf numbers. Encoding writes each
 * constant's value, and decoding turns a number back into a constant through lookup, which the
 * adapter and fromValue share.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Content Delivery Method.
 */
enum class ContentDeliveryMethod(override val value: Int) : WireEnum {
  STREAMING(1),
  PROGRESSIVE(2),
  DOWNLOAD(3);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ContentDeliveryMethod> = object :
        EnumAdapter<ContentDeliveryMethod>(
            ContentDeliveryMethod::class, Syntax.PROTO_2, null
        ) {
      override fun fromValue(value: Int): ContentDeliveryMethod? =
          lookup(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ContentDeliveryMethod? = lookup(value)

    /**
     * A new constant also needs a branch here, or numbers sent for it decode to null.
     */
    fun lookup(value: Int): ContentDeliveryMethod? = when (value) {
      1 -> STREAMING
      2 -> PROGRESSIVE
      3 -> DOWNLOAD
      else -> null
    }
  }
}
