/*
 * Converts an install-button object with a required icon and a required timeout between JSON and
 * its Kotlin form. Both fields are read in any order through adapters from moshi. Either field
 * being missing or explicitly null raises an error, so a returned object always has both. Writing
 * always emits both names inside one object and refuses a null value itself.
 */
package io.privonor.wave.dsp.domain.fullscreen

import io.privonor.wave.dsp.domain.ImageResource
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.JsonAdapter
internal class UIOptions_Video_InstallButtonJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UIOptions.Video.InstallButton>() {
  private val options: JsonReader.Options = JsonReader.Options.of("icon", "timeout")

  private val iconAdapter: JsonAdapter<ImageResource> =
      moshi.adapter(ImageResource::class.java, emptySet(), "icon")

  /**
   * Long::class.java is the primitive type, unlike the boxed lookup used for the skip button's
   * optional timeout, and it matches a field that must be present.
   */
  private val timeoutAdapter: JsonAdapter<Long> =
      moshi.adapter(Long::class.java, emptySet(), "timeout")

  override fun fromJson(reader: JsonReader): UIOptions.Video.InstallButton {
    reader.beginObject()

    var icon: ImageResource? = null
    var timeout: Long? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> icon = iconAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("icon", "icon", reader)
        // An explicit JSON null for "timeout" is rejected here; if the name never appears, the
        // check at construction reports it as missing instead.
        1 -> timeout = timeoutAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("timeout", "timeout", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    return UIOptions.Video.InstallButton(
        icon = icon ?: throw Util.missingProperty("icon", "icon", reader),
        timeout = timeout ?: throw Util.missingProperty("timeout", "timeout", reader),
    )
  }

  override fun toJson(writer: JsonWriter, value: UIOptions.Video.InstallButton?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("icon")
    iconAdapter.toJson(writer, value.icon)

    writer.name("timeout")
    timeoutAdapter.toJson(writer, value.timeout)

    writer.endObject()
  }

  /**
   * 51 is 21 for the prefix, 29 for "UIOptions.Video.InstallButton" and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("UIOptions.Video.InstallButton").append(')') }
}
