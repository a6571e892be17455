/*
 * Defines an immutable protobuf message with one optional DailyOpenEvent under field 1. Bytes from
 * fields this schema does not know are kept, so they survive a decode and re-encode. The ADAPTER
 * companion does all binary work: it sizes, writes in forward or reverse order, reads tag by tag
 * and redacts, handing the nested field to DailyOpenEvent.ADAPTER. CREATOR is built from that same
 * adapter.
 */
package io.privonor.wave.api.user_statistics.service.v1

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

@Suppress("NewApi", "REDUNDANT_PROJECTION")
class Extras(
  @field:WireField(
    tag = 1,
    adapter = "io.privonor.wave.api.user_statistics.service.v1.DailyOpenEvent#ADAPTER",
    schemaIndex = 0
  )
  val daily_open: DailyOpenEvent? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : AndroidMessage<Extras, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Always throws; Kotlin callers change fields through copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  fun copy(daily_open: DailyOpenEvent? = this.daily_open,
      unknownFields: ByteString = this.unknownFields): Extras = Extras(daily_open, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Extras) return false
    // Unknown fields count toward equality, so two messages with the same daily_open but different
    // preserved bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (daily_open != other.daily_open) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, with 0 meaning not yet computed. A message whose real hash
    // is 0 is recomputed on every call, which only costs time because the fields never change.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (daily_open?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (daily_open != null) result += """daily_open=$daily_open"""
    return result.joinToString(prefix = "Extras{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<Extras> = object : ProtoAdapter<Extras>(
      FieldEncoding.LENGTH_DELIMITED, 
      Extras::class, 
      "type.googleapis.com/user_statistics.service.v1.Extras", 
      Syntax.PROTO_2, 
      null, 
      "user_statistics/service/v1/service.proto"
    ) {
      override fun encodedSize(`value`: Extras): Int {
        var size = value.unknownFields.size
        // A null daily_open adds nothing, so an empty message's size is just its unknown bytes.
        size += DailyOpenEvent.ADAPTER.encodedSizeWithTag(1, value.daily_open)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: Extras) {
        DailyOpenEvent.ADAPTER.encodeWithTag(writer, 1, value.daily_open)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run in the opposite order
      // to give the same bytes as the forward encode: field 1, then unknown fields.
      override fun encode(writer: ReverseProtoWriter, `value`: Extras) {
        writer.writeBytes(value.unknownFields)
        DailyOpenEvent.ADAPTER.encodeWithTag(writer, 1, value.daily_open)
      }

      override fun decode(reader: ProtoReader): Extras {
        var daily_open: DailyOpenEvent? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, each decode replaces the previous value, so the
            // last one is kept; other tags are gathered into unknownFields by forEachTag.
            1 -> daily_open = DailyOpenEvent.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Extras(
          daily_open = daily_open,
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: Extras): Extras = value.copy(
        daily_open = value.daily_open?.let(DailyOpenEvent.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    @JvmField
    val CREATOR: Parcelable.Creator<Extras> = AndroidMessage.newCreator(ADAPTER)

    private const val serialVersionUID: Long = 0L
  }
}
