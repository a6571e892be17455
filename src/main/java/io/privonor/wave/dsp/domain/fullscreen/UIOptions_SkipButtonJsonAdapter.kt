/*
 * Reads and writes a skip-button object with a required "type" and an optional "timeout". Each
 * value is handed to a field adapter that moshi supplies. Names are collected in any order, and
 * the object is built only after endObject, so a missing "type" is caught once the whole object
 * has been consumed.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.JsonAdapter
internal class UIOptions_SkipButtonJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UIOptions.SkipButton>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "timeout")

  private val typeAdapter: JsonAdapter<UIOptions.SkipButton.SkipButtonType> =
      moshi.adapter(UIOptions.SkipButton.SkipButtonType::class.java, emptySet(), "type")

  /**
   * The boxed Long type lets the looked-up adapter yield null, so a JSON null for "timeout" and an
   * absent "timeout" both end up as null.
   */
  private val timeoutAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "timeout")

  override fun fromJson(reader: JsonReader): UIOptions.SkipButton {
    reader.beginObject()

    var type: UIOptions.SkipButton.SkipButtonType? = null
    var timeout: Long? = null
    while (reader.hasNext()) {
      // selectName gives the index into options (0 for "type", 1 for "timeout"), or -1 for any
      // name not listed.
      when (reader.selectName(options)) {
        // An explicit null for "type" fails here, which is separate from an absent "type"; that
        // case fails when the object is built below.
        0 -> type = typeAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("type", "type", reader)
        1 -> timeout = timeoutAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    return UIOptions.SkipButton(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        timeout = timeout,
    )
  }

  override fun toJson(writer: JsonWriter, value: UIOptions.SkipButton?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("type")
    typeAdapter.toJson(writer, value.type)

    writer.name("timeout")
    timeoutAdapter.toJson(writer, value.timeout)

    writer.endObject()
  }

  /**
   * Capacity 42 matches the text exactly: 21 characters of prefix, 20 for the class name and 1 for
   * the closing parenthesis.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("UIOptions.SkipButton").append(')') }
}
