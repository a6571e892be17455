/*
 * The token API behind PrivonorAds: loads a fullscreen ad from an ad token (the ad server answers
 * for the token; the answer must be for the placement and a fullscreen type) and makes bid tokens
 * locally from the SDK's state, with no network. Results reach the listeners on the main thread.
 */
package io.privonor.wave

import android.content.Context
import android.util.Base64
import io.privonor.wave.ad.AdType
import io.privonor.wave.dsp.adapter.PrivonorAdLoader
import io.privonor.wave.dsp.ads.BiddingTokenListener
import io.privonor.wave.dsp.ads.PrivonorAdsAdLoadFailureException
import io.privonor.wave.dsp.ads.PrivonorAdsFullscreenAd
import io.privonor.wave.dsp.ads.PrivonorAdsInterstitialAd
import io.privonor.wave.dsp.ads.PrivonorAdsInterstitialAdLoadListener
import io.privonor.wave.dsp.ads.PrivonorAdsRewardedAd
import io.privonor.wave.dsp.ads.PrivonorAdsRewardedAdLoadListener
import io.privonor.wave.threading.uiExecutor
import org.json.JSONObject
import java.util.UUID

/**
 * Both public loads go through load, which differs only in the ad type asked for and the ad object
 * it builds. load notifies the ad type, asks the ad server, checks the answer against the
 * requested placement type and id, then hands the response to PrivonorAdLoader under a fresh id. A
 * loaded ad is registered with FullscreenAdController before its listener hears of it. getBidToken
 * never touches the network: it packs headers, privacy answers and the session id into Base64
 * JSON.
 */
class AdsController internal constructor(
    private val context: Context,
    private val adServer: AdServerClient,
    private val notifier: AdStateNotifier,
    private val headers: RequestHeaders,
    private val privacy: PrivacyStore,
    private val sessionId: String,
) {

    fun loadInterstitial(adToken: String, placementId: String, listener: PrivonorAdsInterstitialAdLoadListener) {
        // The listener's two callbacks are adapted into lambdas so load stays generic over the
        // kind of fullscreen ad it builds.
        load(adToken, placementId, AdType.INTERSTITIAL, { adId -> PrivonorAdsInterstitialAd(adId, placementId) },
            { ad -> listener.onAdLoaded(ad) }, listener::onAdLoadFailed)
    }

    fun loadRewarded(adToken: String, placementId: String, listener: PrivonorAdsRewardedAdLoadListener) {
        load(adToken, placementId, AdType.VIDEO_REWARDED, { adId -> PrivonorAdsRewardedAd(adId, placementId) },
            { ad -> listener.onAdLoaded(ad) }, listener::onAdLoadFailed)
    }

    private fun <A : PrivonorAdsFullscreenAd> load(
        adToken: String,
        placementId: String,
        adType: AdType,
        create: (adId: String) -> A,
        onLoaded: (A) -> Unit,
        onFailed: (PrivonorAdsAdLoadFailureException) -> Unit,
    ) {
        // Every failure path (server error, mismatch, loader error) goes through fail, so each is
        // logged once and then reaches the listener on the main thread.
        val fail: (PrivonorAdsAdLoadFailureException) -> Unit = { error ->
            AdLogger.warn(AdLogger.LogCategory.PrivonorAds, AdLogger.LogCategory.Load, "Ad load failed", "error" to error)
            uiExecutor { onFailed(error) }
        }
        // The ad type is announced before the request is made, so it is notified even when the
        // request later fails.
        notifier.notifyAdType(adType)
        adServer.requestAd(
            placementId = placementId,
            adType = adType,
            adToken = adToken,
            onSuccess = { response ->
                when {
                    // The type check comes before the id check, so a response with both wrong
                    // reports PlacementTypeMismatch.
                    response.placement_type != adType.toPlacementType() ->
                        fail(PrivonorAdsAdLoadFailureException.PlacementTypeMismatch())
                    response.placement_id != placementId ->
                        fail(PrivonorAdsAdLoadFailureException.PlacementIdMismatch())
                    else -> {
                        // Each accepted response gets a new random id that names the ad both to
                        // the loader and to the ad object, so two loads of the same token give
                        // distinct ads.
                        val adId = UUID.randomUUID().toString()
                        PrivonorAdLoader.load(adId, response, {
                            val ad = create(adId)
                            // Registering before posting onLoaded means any ad a listener receives
                            // is already known to FullscreenAdController.
                            FullscreenAdController.instance.register(ad)
                            uiExecutor { onLoaded(ad) }
                        }) { error ->
                            fail(PrivonorAdsAdLoadFailureException.LoadError(cause = error))
                        }
                    }
                }
            },
            onError = { error ->
                when (error.reason) {
                    // Only the two connection reasons become ConnectionError; any other reason
                    // becomes RetrievalError carrying the server error.
                    AdServerClient.Reason.NO_CONNECTION, AdServerClient.Reason.CONNECTION ->
                        fail(PrivonorAdsAdLoadFailureException.ConnectionError())
                    else -> fail(PrivonorAdsAdLoadFailureException.RetrievalError(error))
                }
            },
        )
    }

    fun getBidToken(listener: BiddingTokenListener) {
        val token = try {
            // A missing privacy answer is written as JSONObject.NULL, which keeps the key in the
            // JSON with a null value, whereas putting a Kotlin null would drop the key.
            val state = JSONObject()
                .put("sdkVersion", RequestHeaders.SDK_VERSION)
                .put("sdkHash", headers.sdkHash ?: "")
                .put("packageName", context.packageName)
                .put("sessionId", sessionId)
                .put("hasUserConsent", privacy.hasUserConsent() ?: JSONObject.NULL)
                .put("coppa", privacy.coppa() ?: JSONObject.NULL)
                .put("doNotSell", privacy.doNotSell() ?: JSONObject.NULL)
            // NO_WRAP keeps the Base64 token on one line without line breaks.
            Base64.encodeToString(state.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        } catch (e: Exception) {
            AdLogger.warn(AdLogger.LogCategory.BidToken, "Bid token could not be made", "error" to e)
            ""
        }
        // The listener gets exactly one call on the main thread: the token, or an empty string
        // when building it threw.
        uiExecutor { listener.onTokenReady(token) }
    }
}
