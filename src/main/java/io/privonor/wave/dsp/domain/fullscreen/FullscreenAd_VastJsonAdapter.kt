/*
 * Reads and writes a FullscreenAd.Vast as a JSON object through Moshi's JsonReader and JsonWriter.
 * Each nested property type goes to its own adapter, which is looked up once from the Moshi
 * instance when this adapter is built and then reused on every call. fromJson gathers each known
 * key into a nullable local and skips unknown keys. After the object closes, it checks the
 * required keys, builds the Vast through its constructor, and then sets trackingInfo, which the
 * constructor call does not take. toJson writes all twenty-one keys under the same names that
 * fromJson matches, so its output can be read back.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.dsp.domain.AdResponseExtraValue
import io.privonor.wave.dsp.domain.Auction
import io.privonor.wave.dsp.domain.Campaign
import io.privonor.wave.dsp.domain.Experiment
import io.privonor.wave.dsp.domain.TestUser
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.dsp.domain.fullscreen.vast.VideoConfig

@ExperimentalStdlibApi
class FullscreenAd_VastJsonAdapter(moshi: Moshi) : JsonAdapter<FullscreenAd.Vast>() {
    /**
     * Key names are indexed 0 through 20, and selectName returns the position of the matched name.
     * The order here must therefore match the numbers in the when branches of fromJson; inserting
     * a name in the middle shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "type",
        "placementId",
        "bidderName",
        "auction",
        "experiment",
        "experiments",
        "campaign",
        "testUser",
        "isPrivonor",
        "privonorViewUrl",
        "privonorClickUrl",
        "responseExtras",
        "impressionTrackers",
        "payloadIdentifier",
        "isOmEnabled",
        "uiOptions",
        "installPrompt",
        "vastContent",
        "videoConfig",
        "trackingInfo",
    )

    /**
     * One adapter instance serves id, placementId, bidderName and payloadIdentifier. A JSON null
     * read through it for any of these is rejected by the elvis throws in fromJson rather than
     * stored.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val adTypeAdapter: JsonAdapter<AdType> =
        moshi.adapter(AdType::class.java, emptySet(), "type")

    private val auctionAdapter: JsonAdapter<Auction> =
        moshi.adapter(Auction::class.java, emptySet(), "auction")

    private val experimentAdapter: JsonAdapter<Experiment> =
        moshi.adapter(Experiment::class.java, emptySet(), "experiment")

    private val experimentsAdapter: JsonAdapter<List<Experiment>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, Experiment::class.java),
            emptySet(),
            "experiments",
        )

    private val campaignAdapter: JsonAdapter<Campaign> =
        moshi.adapter(Campaign::class.java, emptySet(), "campaign")

    private val testUserAdapter: JsonAdapter<TestUser> =
        moshi.adapter(TestUser::class.java, emptySet(), "testUser")

    /**
     * Primitive boolean adapter shared by isPrivonor and isOmEnabled, both of which fromJson treats
     * as required.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(java.lang.Boolean.TYPE, emptySet(), "isPrivonor")

    /**
     * Same String class as stringAdapter but declared nullable. fromJson stores its result for
     * privonorViewUrl and privonorClickUrl without any null check, so both may be null or absent.
     */
    private val urlAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "privonorViewUrl")

    private val responseExtrasAdapter: JsonAdapter<Map<String, AdResponseExtraValue>?> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                AdResponseExtraValue::class.java,
            ),
            emptySet(),
            "responseExtras",
        )

    private val impressionTrackersAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "impressionTrackers",
        )

    private val uiOptionsAdapter: JsonAdapter<UIOptions?> =
        moshi.adapter(UIOptions::class.java, emptySet(), "uiOptions")

    private val installPromptAdapter: JsonAdapter<FullscreenAd.InstallPrompt?> =
        moshi.adapter(FullscreenAd.InstallPrompt::class.java, emptySet(), "installPrompt")

    private val vastContentAdapter: JsonAdapter<VastContent> =
        moshi.adapter(VastContent::class.java, emptySet(), "vastContent")

    private val videoConfigAdapter: JsonAdapter<VideoConfig> =
        moshi.adapter(VideoConfig::class.java, emptySet(), "videoConfig")

    private val trackingInfoAdapter: JsonAdapter<TrackingInfo> =
        moshi.adapter(TrackingInfo::class.java, emptySet(), "trackingInfo")

    /**
     * Every property starts as a null local, so that a key that never appeared can be told apart
     * after the loop. A repeated key simply overwrites the earlier value, so the last occurrence
     * wins.
     */
    override fun fromJson(reader: JsonReader): FullscreenAd.Vast {
        var id: String? = null
        var type: AdType? = null
        var placementId: String? = null
        var bidderName: String? = null
        var auction: Auction? = null
        var experiment: Experiment? = null
        var experiments: List<Experiment>? = null
        var campaign: Campaign? = null
        var testUser: TestUser? = null
        var isPrivonor: Boolean? = null
        var privonorViewUrl: String? = null
        var privonorClickUrl: String? = null
        var responseExtras: Map<String, AdResponseExtraValue>? = null
        var impressionTrackers: List<String>? = null
        var payloadIdentifier: String? = null
        var isOmEnabled: Boolean? = null
        var uiOptions: UIOptions? = null
        var installPrompt: FullscreenAd.InstallPrompt? = null
        var vastContent: VastContent? = null
        var videoConfig: VideoConfig? = null
        var trackingInfo: TrackingInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For {"id":"a","extra":1}, selectName yields 0 for id and -1 for extra. The -1 result
            // does not consume the name, which is why that branch must skip the name before the
            // value.
            when (reader.selectName(options)) {
                // A key that is present with a JSON null fails here at once with unexpectedNull. A
                // key that never appears fails later with missingProperty.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> type = adTypeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "type", reader)
                2 -> placementId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("placementId", "placementId", reader)
                3 -> bidderName = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("bidderName", "bidderName", reader)
                4 -> auction = auctionAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("auction", "auction", reader)
                5 -> experiment = experimentAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("experiment", "experiment", reader)
                // experiments accepts null and is left out of the checks after the loop. The same
                // holds for the other branches without an elvis throw: the view and click URLs,
                // responseExtras, uiOptions and installPrompt.
                6 -> experiments = experimentsAdapter.fromJson(reader)
                7 -> campaign = campaignAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("campaign", "campaign", reader)
                8 -> testUser = testUserAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("testUser", "testUser", reader)
                9 -> isPrivonor = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isPrivonor", "isPrivonor", reader)
                10 -> privonorViewUrl = urlAdapter.fromJson(reader)
                11 -> privonorClickUrl = urlAdapter.fromJson(reader)
                12 -> responseExtras = responseExtrasAdapter.fromJson(reader)
                13 -> impressionTrackers = impressionTrackersAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("impressionTrackers", "impressionTrackers", reader)
                14 -> payloadIdentifier = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("payloadIdentifier", "payloadIdentifier", reader)
                15 -> isOmEnabled = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isOmEnabled", "isOmEnabled", reader)
                16 -> uiOptions = uiOptionsAdapter.fromJson(reader)
                17 -> installPrompt = installPromptAdapter.fromJson(reader)
                18 -> vastContent = vastContentAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("vastContent", "vastContent", reader)
                19 -> videoConfig = videoConfigAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("videoConfig", "videoConfig", reader)
                // trackingInfo rejects an explicit null, but unlike the other throwing branches it
                // is not checked after the loop, so leaving the key out is allowed.
                20 -> trackingInfo = trackingInfoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("trackingInfo", "trackingInfo", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well keeps the reader positioned on the next name;
                    // otherwise the following hasNext and selectName calls would be out of step.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required properties are checked in declaration order after endObject, so only the first
        // missing one is reported. These checks also smart-cast each local to non-null for the
        // constructor call below.
        if (id == null) {
            throw Util.missingProperty("id", "id", reader)
        }
        if (type == null) {
            throw Util.missingProperty("type", "type", reader)
        }
        if (placementId == null) {
            throw Util.missingProperty("placementId", "placementId", reader)
        }
        if (bidderName == null) {
            throw Util.missingProperty("bidderName", "bidderName", reader)
        }
        if (auction == null) {
            throw Util.missingProperty("auction", "auction", reader)
        }
        if (experiment == null) {
            throw Util.missingProperty("experiment", "experiment", reader)
        }
        if (campaign == null) {
            throw Util.missingProperty("campaign", "campaign", reader)
        }
        if (testUser == null) {
            throw Util.missingProperty("testUser", "testUser", reader)
        }
        if (isPrivonor == null) {
            throw Util.missingProperty("isPrivonor", "isPrivonor", reader)
        }
        if (impressionTrackers == null) {
            throw Util.missingProperty("impressionTrackers", "impressionTrackers", reader)
        }
        if (payloadIdentifier == null) {
            throw Util.missingProperty("payloadIdentifier", "payloadIdentifier", reader)
        }
        if (isOmEnabled == null) {
            throw Util.missingProperty("isOmEnabled", "isOmEnabled", reader)
        }
        if (vastContent == null) {
            throw Util.missingProperty("vastContent", "vastContent", reader)
        }
        if (videoConfig == null) {
            throw Util.missingProperty("videoConfig", "videoConfig", reader)
        }
        val result = FullscreenAd.Vast(
            id = id,
            type = type,
            placementId = placementId,
            bidderName = bidderName,
            auction = auction,
            experiment = experiment,
            experiments = experiments,
            campaign = campaign,
            testUser = testUser,
            isPrivonor = isPrivonor,
            privonorViewUrl = privonorViewUrl,
            privonorClickUrl = privonorClickUrl,
            responseExtras = responseExtras,
            impressionTrackers = impressionTrackers,
            payloadIdentifier = payloadIdentifier,
            isOmEnabled = isOmEnabled,
            uiOptions = uiOptions,
            installPrompt = installPrompt,
            vastContent = vastContent,
            videoConfig = videoConfig,
        )
        // The unqualified trackingInfo resolves to the local read from JSON, which shadows the
        // receiver's property. When the key was absent, the property keeps the value the
        // constructed object already held instead of being overwritten with null.
        result.apply {
            this.trackingInfo = trackingInfo ?: this.trackingInfo
        }
        return result
    }

    /**
     * Nullable properties are handed to their nullable adapters as they are. Keys are written in
     * the same order as the options list, though fromJson does not depend on order.
     */
    override fun toJson(writer: JsonWriter, value_: FullscreenAd.Vast?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("type")
        adTypeAdapter.toJson(writer, value_.type)
        writer.name("placementId")
        stringAdapter.toJson(writer, value_.placementId)
        writer.name("bidderName")
        stringAdapter.toJson(writer, value_.bidderName)
        writer.name("auction")
        auctionAdapter.toJson(writer, value_.auction)
        writer.name("experiment")
        experimentAdapter.toJson(writer, value_.experiment)
        writer.name("experiments")
        experimentsAdapter.toJson(writer, value_.experiments)
        writer.name("campaign")
        campaignAdapter.toJson(writer, value_.campaign)
        writer.name("testUser")
        testUserAdapter.toJson(writer, value_.testUser)
        writer.name("isPrivonor")
        booleanAdapter.toJson(writer, value_.isPrivonor)
        writer.name("privonorViewUrl")
        urlAdapter.toJson(writer, value_.privonorViewUrl)
        writer.name("privonorClickUrl")
        urlAdapter.toJson(writer, value_.privonorClickUrl)
        writer.name("responseExtras")
        responseExtrasAdapter.toJson(writer, value_.responseExtras)
        writer.name("impressionTrackers")
        impressionTrackersAdapter.toJson(writer, value_.impressionTrackers)
        writer.name("payloadIdentifier")
        stringAdapter.toJson(writer, value_.payloadIdentifier)
        writer.name("isOmEnabled")
        booleanAdapter.toJson(writer, value_.isOmEnabled)
        writer.name("uiOptions")
        uiOptionsAdapter.toJson(writer, value_.uiOptions)
        writer.name("installPrompt")
        installPromptAdapter.toJson(writer, value_.installPrompt)
        writer.name("vastContent")
        vastContentAdapter.toJson(writer, value_.vastContent)
        writer.name("videoConfig")
        videoConfigAdapter.toJson(writer, value_.videoConfig)
        // trackingInfo is written here even though fromJson treats the key as optional.
        writer.name("trackingInfo")
        trackingInfoAdapter.toJson(writer, value_.trackingInfo)
        writer.endObject()
    }

    /**
     * The initial capacity 39 is the exact length of the result: 21 characters of prefix, 17 for
     * FullscreenAd.Vast and one for the closing parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("FullscreenAd.Vast").append(')')
    }
}
