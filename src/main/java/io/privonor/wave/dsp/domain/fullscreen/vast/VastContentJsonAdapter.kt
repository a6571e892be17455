/*
 * Reads and writes VastContent as a JSON object with the keys media and companion, each an
 * OrientationAwareValue. Both keys are required; unknown keys are skipped.
 */
package io.privonor.wave.dsp.domain.fullscreen.vast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.privonor.wave.dsp.OrientationAwareValue
import io.privonor.wave.dsp.domain.VideoResource

/**
 * fromJson reads the fields in any order into locals, matching names by index against options, and
 * builds VastContent only after endObject, once it knows which keys were absent. toJson writes
 * both keys in a fixed order. The two delegate adapters come from the Moshi instance given to the
 * constructor and are reused on every call.
 */
internal class VastContentJsonAdapter(moshi: Moshi) : JsonAdapter<VastContent>() {
    /**
     * selectName returns 0 and 1 in the order of these names; the when in fromJson depends on that
     * order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("media", "companion")

    private val mediaAdapter: JsonAdapter<OrientationAwareValue<VideoResource>> = moshi.adapter(
        Types.newParameterizedType(OrientationAwareValue::class.java, VideoResource::class.java),
        emptySet(),
        "media",
    )

    /**
     * Companions are read by whatever adapter this Moshi instance holds for VastContent.Companion,
     * which reads the kind from the value.
     */
    private val companionAdapter: JsonAdapter<OrientationAwareValue<VastContent.Companion>> = moshi.adapter(
        Types.newParameterizedType(OrientationAwareValue::class.java, VastContent.Companion::class.java),
        emptySet(),
        "companion",
    )

    override fun toString(): String = "GeneratedJsonAdapter(VastContent)"

    override fun fromJson(reader: JsonReader): VastContent {
        var media: OrientationAwareValue<VideoResource>? = null
        var companion: OrientationAwareValue<VastContent.Companion>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails right here as an unexpected null, while a missing
                // key is reported only after the object ends as a missing property.
                0 -> media = mediaAdapter.fromJson(reader) ?: throw Util.unexpectedNull("media", "media", reader)
                1 -> companion = companionAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("companion", "companion", reader)
                -1 -> {
                    // Both the unknown name and its value must be skipped, or the reader would be
                    // out of step with the object.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that appears twice keeps its last value.
        return VastContent(
            media = media ?: throw Util.missingProperty("media", "media", reader),
            companion = companion ?: throw Util.missingProperty("companion", "companion", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: VastContent?) {
        // null cannot be written; a caller with a nullable value must wrap this adapter in
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("media")
        mediaAdapter.toJson(writer, value.media)
        writer.name("companion")
        companionAdapter.toJson(writer, value.companion)
        writer.endObject()
    }
}
