/*
 * Holds two optional unsigned 32-bit fields as an immutable proto2 message: rewarded (tag 1) and
 * storekit (tag 2). ADAPTER does all byte work: encodedSize, both encode variants and decode must
 * agree on these tags. Decode keeps unrecognized tags in unknownFields, so re-encoding preserves
 * them. CREATOR derives Parcelable support from the same adapter.
 */
package io.privonor.wave.api.third_party.iab.openrtb.v2

import android.os.Parcelable
import com.squareup.wire.AndroidMessage
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import okio.ByteString

class ImpVideoExt(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        schemaIndex = 0
    )
    val rewarded: Int? = null,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        schemaIndex = 1
    )
    val storekit: Int? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : AndroidMessage<ImpVideoExt, Nothing>(ADAPTER, unknownFields) {
    /**
     * Unknown fields carry over by default, so a copy still re-encodes tags this class does not
     * model.
     */
    fun copy(
        rewarded: Int? = this.rewarded,
        storekit: Int? = this.storekit,
        unknownFields: ByteString = this.unknownFields
    ): ImpVideoExt = ImpVideoExt(rewarded, storekit, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ImpVideoExt) return false
        // Unknown fields count toward equality. Two messages with equal rewarded and storekit but
        // different extra tags are not equal.
        if (unknownFields != other.unknownFields) return false
        if (rewarded != other.rewarded) return false
        if (storekit != other.storekit) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in a field where 0 means not yet computed. A result that is itself 0
        // is recomputed on each call but stays correct.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (rewarded?.hashCode() ?: 0)
            result = result * 37 + (storekit?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Null fields are omitted, so a message with only rewarded = 1 prints
        // ImpVideoExt{rewarded=1}.
        if (rewarded != null) result += """rewarded=$rewarded"""
        if (storekit != null) result += """storekit=$storekit"""
        return result.joinToString(prefix = "ImpVideoExt{", separator = ", ", postfix = "}")
    }

    /**
     * Always throws; use copy to get a changed instance.
     */
    override fun newBuilder(): Nothing = throw
            AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ImpVideoExt> = object : ProtoAdapter<ImpVideoExt>(
            FieldEncoding.LENGTH_DELIMITED,
            ImpVideoExt::class,
            "type.googleapis.com/third_party.iab.openrtb.v2.ImpVideoExt",
            Syntax.PROTO_2,
            null,
            "third_party/iab/openrtb/v2/ext.proto"
        ) {
            override fun encodedSize(value: ImpVideoExt): Int {
                var size = value.unknownFields.size
                // A null value adds 0 here, and encodeWithTag writes nothing for it, so absent
                // fields cost no bytes.
                size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.rewarded)
                size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.storekit)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ImpVideoExt) {
                ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.rewarded)
                ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.storekit)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: ImpVideoExt) {
                // The reverse writer fills its buffer from the end, so the steps run in opposite
                // order: unknown bytes, then tag 2, then tag 1. This yields the same layout as the
                // forward encode.
                writer.writeBytes(value.unknownFields)
                ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.storekit)
                ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.rewarded)
            }

            override fun decode(reader: ProtoReader): ImpVideoExt {
                var rewarded: Int? = null
                var storekit: Int? = null
                // forEachTag reads to the end of the message and returns the bytes of every
                // unhandled tag. If tag 1 or 2 repeats, the last value wins.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> rewarded = ProtoAdapter.UINT32.decode(reader)
                        2 -> storekit = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ImpVideoExt(
                    rewarded = rewarded,
                    storekit = storekit,
                    unknownFields = unknownFields
                )
            }

            // Only unknown fields are dropped; rewarded and storekit survive because neither field
            // is marked redacted.
            override fun redact(value: ImpVideoExt): ImpVideoExt = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L

        @JvmField
        val CREATOR: Parcelable.Creator<ImpVideoExt> = AndroidMessage.newCreator(ADAPTER)
    }
}
