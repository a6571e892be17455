/*
 * Converts FullscreenAd.MRAID to and from a flat JSON object with nineteen keys. Eighteen keys map
 * to constructor arguments, and trackingInfo is assigned to the built object afterwards. Required
 * fields throw unexpectedNull when they hold JSON null and missingProperty when they are absent.
 * experiments, responseExtras, both URLs, uiOptions and installPrompt may be null or absent.
 * viewType is neither read nor written here, because the MRAID constructor fixes it.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter
import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.dsp.domain.AdResponseExtraValue
import io.privonor.wave.dsp.domain.Auction
import io.privonor.wave.dsp.domain.Campaign
import io.privonor.wave.dsp.domain.Experiment
import io.privonor.wave.dsp.domain.TestUser

class FullscreenAd_MRAIDJsonAdapter(moshi: Moshi) : JsonAdapter<FullscreenAd.MRAID>() {

   /**
    * Positions 0 to 18 correspond one-to-one with the when branches in fromJson, and trackingInfo
    * at 18 is the only name that is not a constructor argument. Adding or moving a name means
    * changing the matching branch number.
    */
   private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "placementId", "bidderName", "auction", "experiment", "experiments", "campaign", "testUser", "isPrivonor", "responseExtras", "privonorViewUrl", "privonorClickUrl", "impressionTrackers", "payloadIdentifier", "isOmEnabled", "uiOptions", "installPrompt", "trackingInfo")

    /**
     * One string adapter is shared by id, placementId, bidderName and payloadIdentifier.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val adTypeAdapter: JsonAdapter<AdType> = moshi.adapter(AdType::class.java, emptySet(), "type")
    private val auctionAdapter: JsonAdapter<Auction> = moshi.adapter(Auction::class.java, emptySet(), "auction")
    private val experimentAdapter: JsonAdapter<Experiment> = moshi.adapter(Experiment::class.java, emptySet(), "experiment")
    /**
     * The element type is nullable, and fromJson never null-checks it, so a JSON null or a missing
     * key leaves experiments null.
     */
    private val experimentsAdapter: JsonAdapter<List<Experiment>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Experiment::class.java), emptySet(), "experiments")
    private val campaignAdapter: JsonAdapter<Campaign> = moshi.adapter(Campaign::class.java, emptySet(), "campaign")
    private val testUserAdapter: JsonAdapter<TestUser> = moshi.adapter(TestUser::class.java, emptySet(), "testUser")
    /**
     * Shared by isPrivonor and isOmEnabled, and both are required.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isPrivonor")
    /**
     * Built from a MutableMap type but stored and used as a read-only Map. A null result is kept
     * as is.
     */
    private val responseExtrasAdapter: JsonAdapter<Map<String, AdResponseExtraValue>?> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, AdResponseExtraValue::class.java), emptySet(), "responseExtras")
    /**
     * Typed as nullable and shared by privonorViewUrl and privonorClickUrl, so either key may carry JSON
     * null.
     */
    private val urlAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "privonorViewUrl")
    private val trackersAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "impressionTrackers")
    private val uiOptionsAdapter: JsonAdapter<UIOptions?> = moshi.adapter(UIOptions::class.java, emptySet(), "uiOptions")
    private val installPromptAdapter: JsonAdapter<FullscreenAd.InstallPrompt?> = moshi.adapter(FullscreenAd.InstallPrompt::class.java, emptySet(), "installPrompt")
    private val trackingInfoAdapter: JsonAdapter<TrackingInfo> = moshi.adapter(TrackingInfo::class.java, emptySet(), "trackingInfo")

    override fun toString(): String {
        return ("GeneratedJsonAdapter(" + "FullscreenAd.MRAID" + ')'.toString())
    }

    /**
     * Every local starts as null, so a null after the loop means that the key never appeared or,
     * for nullable fields, that it held JSON null.
     */
    override fun fromJson(reader: JsonReader): FullscreenAd.MRAID {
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
        var responseExtras: Map<String, AdResponseExtraValue>? = null
        var privonorViewUrl: String? = null
        var privonorClickUrl: String? = null
        var impressionTrackers: List<String>? = null
        var payloadIdentifier: String? = null
        var isOmEnabled: Boolean? = null
        var uiOptions: UIOptions? = null
        var installPrompt: FullscreenAd.InstallPrompt? = null
        var trackingInfo: TrackingInfo? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A repeated key overwrites the earlier value, and a JSON null for any
                    // required field fails right away instead of at construction.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    type = adTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                }
                2 -> {
                    placementId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("placementId", "placementId", reader)
                }
                3 -> {
                    bidderName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bidderName", "bidderName", reader)
                }
                4 -> {
                    auction = auctionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("auction", "auction", reader)
                }
                5 -> {
                    experiment = experimentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("experiment", "experiment", reader)
                }
                6 -> {
                    experiments = experimentsAdapter.fromJson(reader)
                }
                7 -> {
                    campaign = campaignAdapter.fromJson(reader) ?: throw Util.unexpectedNull("campaign", "campaign", reader)
                }
                8 -> {
                    testUser = testUserAdapter.fromJson(reader) ?: throw Util.unexpectedNull("testUser", "testUser", reader)
                }
                9 -> {
                    isPrivonor = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isPrivonor", "isPrivonor", reader)
                }
                10 -> {
                    responseExtras = responseExtrasAdapter.fromJson(reader)
                }
                11 -> {
                    privonorViewUrl = urlAdapter.fromJson(reader)
                }
                12 -> {
                    privonorClickUrl = urlAdapter.fromJson(reader)
                }
                13 -> {
                    // Only null is rejected here, so an empty array is accepted and produces an ad
                    // with no impression trackers.
                    impressionTrackers = trackersAdapter.fromJson(reader) ?: throw Util.unexpectedNull("impressionTrackers", "impressionTrackers", reader)
                }
                14 -> {
                    payloadIdentifier = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("payloadIdentifier", "payloadIdentifier", reader)
                }
                15 -> {
                    isOmEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isOmEnabled", "isOmEnabled", reader)
                }
                16 -> {
                    uiOptions = uiOptionsAdapter.fromJson(reader)
                }
                17 -> {
                    // A missing prompt stays null, and the ad's release() then skips freeing it.
                    installPrompt = installPromptAdapter.fromJson(reader)
                }
                18 -> {
                    // When the key is present it must be non-null, but the key itself may be
                    // omitted; see the assignment after construction.
                    trackingInfo = trackingInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trackingInfo", "trackingInfo", reader)
                }
            }
        }
        // Required fields are checked in constructor-argument order after the object is closed, so
        // only the first missing one is reported.
        reader.endObject()
        return FullscreenAd.MRAID(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            placementId = placementId ?: throw Util.missingProperty("placementId", "placementId", reader),
            bidderName = bidderName ?: throw Util.missingProperty("bidderName", "bidderName", reader),
            auction = auction ?: throw Util.missingProperty("auction", "auction", reader),
            experiment = experiment ?: throw Util.missingProperty("experiment", "experiment", reader),
            experiments = experiments,
            campaign = campaign ?: throw Util.missingProperty("campaign", "campaign", reader),
            testUser = testUser ?: throw Util.missingProperty("testUser", "testUser", reader),
            isPrivonor = isPrivonor ?: throw Util.missingProperty("isPrivonor", "isPrivonor", reader),
            responseExtras = responseExtras,
            privonorViewUrl = privonorViewUrl,
            privonorClickUrl = privonorClickUrl,
            impressionTrackers = impressionTrackers ?: throw Util.missingProperty("impressionTrackers", "impressionTrackers", reader),
            payloadIdentifier = payloadIdentifier ?: throw Util.missingProperty("payloadIdentifier", "payloadIdentifier", reader),
            isOmEnabled = isOmEnabled ?: throw Util.missingProperty("isOmEnabled", "isOmEnabled", reader),
            uiOptions = uiOptions,
            installPrompt = installPrompt
        ).apply {
            // An absent trackingInfo leaves the object's own value in place, because that value is
            // assigned back to itself; a decoded one replaces it. For example, JSON without the
            // key keeps the value set when the object was built.
            this.trackingInfo = trackingInfo ?: this.trackingInfo
        }
    }

    /**
     * Writes all nineteen keys every time, in options order. Nullable properties are handed to
     * their adapters unchanged, so whether nulls appear in the output depends on those adapters
     * and the writer.
     */
    override fun toJson(writer: JsonWriter, value_: FullscreenAd.MRAID?) {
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
        writer.name("responseExtras")
        responseExtrasAdapter.toJson(writer, value_.responseExtras)
        writer.name("privonorViewUrl")
        urlAdapter.toJson(writer, value_.privonorViewUrl)
        writer.name("privonorClickUrl")
        urlAdapter.toJson(writer, value_.privonorClickUrl)
        writer.name("impressionTrackers")
        trackersAdapter.toJson(writer, value_.impressionTrackers)
        writer.name("payloadIdentifier")
        stringAdapter.toJson(writer, value_.payloadIdentifier)
        writer.name("isOmEnabled")
        booleanAdapter.toJson(writer, value_.isOmEnabled)
        writer.name("uiOptions")
        uiOptionsAdapter.toJson(writer, value_.uiOptions)
        writer.name("installPrompt")
        installPromptAdapter.toJson(writer, value_.installPrompt)
        // Written from the property rather than from a constructor argument, so a value assigned
        // after construction survives a write-then-read round trip.
        writer.name("trackingInfo")
        trackingInfoAdapter.toJson(writer, value_.trackingInfo)
        writer.endObject()
    }
}
