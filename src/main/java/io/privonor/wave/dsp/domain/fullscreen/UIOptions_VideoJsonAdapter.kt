/*
 * Maps a video-options object to and from JSON with three optional members: an install button, a
 * skip button and a completion type. Each member is read and written by an adapter looked up once
 * from moshi at construction, so nested objects go through their own adapters. Members may come in
 * any order and unknown ones are skipped. A member that is absent or null stays null, so reading
 * never fails for a missing member here.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.JsonAdapter
internal class UIOptions_VideoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UIOptions.Video>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("installButton", "skipButton", "completionType")

  private val installButtonAdapter: JsonAdapter<UIOptions.Video.InstallButton?> =
      moshi.adapter(UIOptions.Video.InstallButton::class.java, emptySet(), "installButton")

  private val skipButtonAdapter: JsonAdapter<UIOptions.SkipButton?> =
      moshi.adapter(UIOptions.SkipButton::class.java, emptySet(),
          "skipButton")

  private val completionTypeAdapter: JsonAdapter<UIOptions.Video.CompletionType?> =
      moshi.adapter(UIOptions.Video.CompletionType::class.java, emptySet(), "completionType")

  override fun fromJson(reader: JsonReader): UIOptions.Video {
    reader.beginObject()

    var installButton: UIOptions.Video.InstallButton? = null
    var skipButton: UIOptions.SkipButton? = null
    var completionType: UIOptions.Video.CompletionType? = null
    while (reader.hasNext()) {
      // Indexes 0, 1 and 2 follow the order of names in options, so reordering that list means
      // reordering these branches to match.
      when (reader.selectName(options)) {
        0 -> installButton = installButtonAdapter.fromJson(reader)
        1 -> skipButton = skipButtonAdapter.fromJson(reader)
        2 -> completionType = completionTypeAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, nested objects or arrays included, which leaves
          // the reader at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    return UIOptions.Video(
        installButton = installButton,
        skipButton = skipButton,
        completionType = completionType,
    )
  }

  override fun toJson(writer: JsonWriter, value: UIOptions.Video?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    // All three names are always written, even when a value is null; what is emitted for null is
    // up to each member's adapter.
    writer.beginObject()
    writer.name("installButton")
    installButtonAdapter.toJson(writer, value.installButton)

    writer.name("skipButton")
    skipButtonAdapter.toJson(writer, value.skipButton)

    writer.name("completionType")
    completionTypeAdapter.toJson(writer, value.completionType)

    writer.endObject()
  }

  /**
   * 37 is 21 for the prefix, 15 for "UIOptions.Video" and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("UIOptions.Video").append(')') }
}
