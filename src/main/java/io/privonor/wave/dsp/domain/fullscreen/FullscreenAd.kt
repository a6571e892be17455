/*
 * Models a full-screen ad as a sealed hierarchy with two concrete kinds, MRAID and Vast, that pass
 * every shared bid, campaign and tracking value up to BaseAd and fix their own viewType. When JSON
 * is decoded, the factory in ViewTypeRegistry reads the "viewType" property and picks the subclass
 * from it. release() runs from subclass to base: each level calls super first and then frees the
 * resources it holds, so a Vast frees base data, then the install prompt, then its media and
 * companion resources. extraProperties adds the view type to the base's log info.
 */
package io.privonor.wave.dsp.domain.fullscreen

import io.privonor.wave.BaseAd
import com.squareup.moshi.JsonAdapter
import io.privonor.wave.LogKeys
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.JsonClass
import io.privonor.wave.ad.AdType
import io.privonor.wave.dsp.domain.AdLink
import io.privonor.wave.dsp.domain.AdResponseExtraValue
import io.privonor.wave.dsp.domain.Auction
import io.privonor.wave.dsp.domain.Campaign
import io.privonor.wave.dsp.domain.Experiment
import io.privonor.wave.dsp.domain.TestUser
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.dsp.domain.fullscreen.vast.VideoConfig

/**
 * Base of the full-screen ads, rendered either as MRAID or as VAST.
 */
sealed class FullscreenAd private constructor(
    id: String,
    type: AdType,
    placementId: String,
    bidderName: String,
    auction: Auction,
    experiment: Experiment,
    experiments: List<Experiment>?,
    campaign: Campaign,
    testUser: TestUser,
    isPrivonor: Boolean,
    responseExtras: Map<String, AdResponseExtraValue>?,
    privonorViewUrl: String?,
    privonorClickUrl: String?,
    payloadIdentifier: String,
    isOmEnabled: Boolean,
    val installPrompt: InstallPrompt?,
    val uiOptions: UIOptions?,
    val viewType: ViewType,
    val impressionTrackers: List<String>
) : BaseAd(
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
    responseExtras = responseExtras,
    privonorViewUrl = privonorViewUrl,
    privonorClickUrl = privonorClickUrl,
    payloadIdentifier = payloadIdentifier,
    isOmEnabled = isOmEnabled
) {
    /**
     * Each subclass constructor passes a fixed constant and never reads it from input, so an MRAID
     * always reports MRAID and a Vast always reports VAST.
     */
    enum class ViewType {
        MRAID,
        VAST
    }

    /**
     * Computed once, at construction, from type: it is true only for VIDEO_REWARDED and false for
     * every other AdType.
     */
    val rewarded: Boolean = type == AdType.VIDEO_REWARDED

    /**
     * Base resources are released before the install prompt, and a null prompt is skipped.
     */
    override fun release() {
        super.release()
        installPrompt?.release()
    }

    object ViewTypeRegistry {

        /**
         * Dispatches on the string in the JSON "viewType" property: "MRAID" decodes to MRAID and
         * "VAST" decodes to Vast. The factory must be registered with the JSON instance before a
         * FullscreenAd can be decoded without naming its subclass.
         */
        fun viewTypePolymorphicFactory(): JsonAdapter.Factory {
            return PolymorphicJsonAdapterFactory.of(FullscreenAd::class.java, "viewType")
                .withSubtype(
                    FullscreenAd.MRAID::class.java,
                    "MRAID"
                )
                .withSubtype(
                    FullscreenAd.Vast::class.java,
                    "VAST"
                )
        }
    }

    /**
     * Adds no fields of its own; only viewType is fixed to MRAID, and every other argument is
     * passed straight through.
     */
    @JsonClass(generateAdapter = true)
    class MRAID(
        id: String,
        type: AdType,
        placementId: String,
        bidderName: String,
        auction: Auction,
        experiment: Experiment,
        experiments: List<Experiment>?,
        campaign: Campaign,
        testUser: TestUser,
        isPrivonor: Boolean,
        responseExtras: Map<String, AdResponseExtraValue>?,
        privonorViewUrl: String?,
        privonorClickUrl: String?,
        impressionTrackers: List<String>,
        payloadIdentifier: String,
        isOmEnabled: Boolean,
        uiOptions: UIOptions?,
        installPrompt: InstallPrompt?,
    ) : FullscreenAd(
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
        responseExtras = responseExtras,
        privonorViewUrl = privonorViewUrl,
        privonorClickUrl = privonorClickUrl,
        payloadIdentifier = payloadIdentifier,
        isOmEnabled = isOmEnabled,
        installPrompt = installPrompt,
        uiOptions = uiOptions,
        viewType = ViewType.MRAID,
        impressionTrackers = impressionTrackers
    )

    /**
     * Adds vastContent and videoConfig. Its constructor lists privonorViewUrl and privonorClickUrl
     * before responseExtras, which is the reverse of the order in MRAID, so positional calls must
     * follow each class's own order; named arguments avoid the mismatch.
     */
    @JsonClass(generateAdapter = true)
    class Vast(
        id: String,
        type: AdType,
        placementId: String,
        bidderName: String,
        auction: Auction,
        experiment: Experiment,
        experiments: List<Experiment>?,
        campaign: Campaign,
        testUser: TestUser,
        isPrivonor: Boolean,
        privonorViewUrl: String?,
        privonorClickUrl: String?,
        responseExtras: Map<String, AdResponseExtraValue>?,
        impressionTrackers: List<String>,
        payloadIdentifier: String,
        isOmEnabled: Boolean,
        uiOptions: UIOptions?,
        installPrompt: InstallPrompt?,
        val vastContent: VastContent,
        val videoConfig: VideoConfig
    ) : FullscreenAd(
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
        responseExtras = responseExtras,
        privonorViewUrl = privonorViewUrl,
        privonorClickUrl = privonorClickUrl,
        payloadIdentifier = payloadIdentifier,
        isOmEnabled = isOmEnabled,
        installPrompt = installPrompt,
        uiOptions = uiOptions,
        viewType = ViewType.VAST,
        impressionTrackers = impressionTrackers
    ) {

        // After the shared release, frees the install-button icon and the portrait and landscape
        // media, skipping whichever of them is null. A companion's resource is released only when
        // the companion is Static, and other companion kinds are left untouched here.
        override fun release() {
            super.release()
            uiOptions?.video?.installButton?.icon?.release()
            vastContent.media.portrait?.release()
            vastContent.media.landscape?.release()
            vastContent.companion.portrait.let { (it as? VastContent.Companion.Static)?.resource?.release() }
            vastContent.companion.landscape.let { (it as? VastContent.Companion.Static)?.resource?.release() }
        }

    }

    /**
     * Passes url and adId to AdLink in the reverse of its own parameter order and keeps params as
     * an unparsed string.
     */
    @JsonClass(generateAdapter = true)
    class InstallPrompt(
        adId: String,
        url: String,
        val params: String
    ) : AdLink(url, adId)

    /**
     * The base entries come first, followed by a single VIEW_TYPE entry for this ad's viewType.
     */
    override val extraProperties: Array<Pair<String, Any?>>
        get() = super.extraProperties + arrayOf(LogKeys.Key.VIEW_TYPE to viewType)
}
