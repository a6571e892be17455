/*
 * Enumerates the native-ad data asset kinds, numbered 1 to 12, and bridges them to protobuf
 * numbers with a Wire enum adapter. Encoding writes a constant's value. Decoding resolves a number
 * through lookup, which both the adapter's fromValue override and the static fromValue call, so
 * all three stay consistent.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Data asset types.
 */
enum class DataAssetType(override val value: Int) : WireEnum {
  /**
   * Sponsored By message
   */
  SPONSORED(1),

  /**
   * element that contains descriptive text associated with the product or service being advertised.
   */
  DESC(2),

  /**
   * rating of the product being offered to the user
   */
  RATING(3),

  /**
   * number of social ratings or “likes” of the product being offered to the user
   */
  LIKES(4),

  /**
   * number downloads/installs of this product
   */
  DOWNLOADS(5),

  /**
   * price for product / app / in-app purchase.
   */
  PRICE(6),

  /**
   * sale price that can be used together with price to indicate a discounted price compared to a regular price.
   */
  SALEPRICE(7),

  /**
   * phone number
   */
  PHONE(8),

  /**
   * address
   */
  ADDRESS(9),

  /**
   * additional descriptive text associated with the product or service being advertised
   */
  DESC2(10),

  /**
   * display URL for the text ad
   */
  DISPLAYURL(11),

  /**
   * short descriptive text to use as call to action in clicking on the given ad
   */
  CTATEXT(12);

  /**
   * The companion holds the adapter used when a message field of this type is read or written,
   * plus static helpers for Java callers.
   */
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DataAssetType> = object : EnumAdapter<DataAssetType>(
        DataAssetType::class, Syntax.PROTO_2, null
    ) {
      override fun fromValue(value: Int): DataAssetType? = lookup(value)
    }

    @JvmStatic
    fun fromValue(value: Int): DataAssetType? = lookup(value)

    /**
     * Matches on the wire number only: 7 gives SALEPRICE and 13 gives null, which the adapter
     * reports as an unknown constant.
     */
    fun lookup(value: Int): DataAssetType? = when (value) {
      1 -> SPONSORED
      2 -> DESC
      3 -> RATING
      4 -> LIKES
      5 -> DOWNLOADS
      6 -> PRICE
      7 -> SALEPRICE
      8 -> PHONE
      9 -> ADDRESS
      10 -> DESC2
      11 -> DISPLAYURL
      12 -> CTATEXT
      else -> null
    }
  }
}
