/*
 * Gives each ImageAssetType constant a fixed wire integer from 1 to 3 for proto2 encoding. The
 * ADAPTER object resolves incoming numbers by calling fromValue.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class ImageAssetType(
    override val value: Int
) : WireEnum {
    ICON(1),
    LOGO(2),
    MAIN(3);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ImageAssetType> = object : EnumAdapter<ImageAssetType>(
            ImageAssetType::class,
            Syntax.PROTO_2,
            null
        ) {
            override fun fromValue(value: Int): ImageAssetType? = ImageAssetType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): ImageAssetType? = when (value) {
            1 -> ICON
            2 -> LOGO
            3 -> MAIN
            else -> null
        }
    }
}
