/*
 * Static entry points that Java can call, covering SDK setup, ad loading, bid tokens and privacy
 * flags. Initialization goes to AdInfo. Each load and bid-token call first checks AdInfo's
 * initialized state. If that check fails, the call logs an error and answers its listener at once
 * on the caller's thread. Otherwise it logs the request and hands the work to WaveSdk's ads
 * controller through cpuExecutor, so the outcome arrives later through the listener. The privacy
 * setters skip the initialization check and forward to WaveSdk's privacy component in the same
 * queued way.
 */
package io.privonor.wave.dsp.ads

import android.app.Application
import android.util.Log
import io.privonor.wave.AdInfo
import io.privonor.wave.AdLogger
import io.privonor.wave.AdLogger.LogCategory
import io.privonor.wave.AdLogger.LogCategory.API
import io.privonor.wave.LogKeys
import io.privonor.wave.LogKeys.Flag
import io.privonor.wave.LogKeys.PlacementType
import io.privonor.wave.WaveSdk
import io.privonor.wave.ad.AdType
import io.privonor.wave.threading.cpuExecutor

/** Main API class for the Privonor Ads SDK */
object PrivonorAds {

  /**
   * This must run before any load or bid-token call, because those are rejected until AdInfo
   * reports that it is initialized.
   */
  @JvmStatic
  fun initialize(
    application: Application,
    sdkHash: String,
    initializationListener: PrivonorAdsInitializationListener,
  ) {
    AdInfo.instance.initialize(application, sdkHash, initializationListener)
  }

  @JvmStatic
  fun getVersion(): String {
    AdLogger.logger.d(API, "GetVersion API was called")
    // The version is fixed in the code and is not read from build metadata.
    return "1.7.0"
  }

  // MARK: - Interstitial Ads

  @JvmStatic
  fun loadInterstitialAdFromToken(
    adToken: String,
    placementId: String,
    listener: PrivonorAdsInterstitialAdLoadListener,
  ) {
    // When the SDK is not initialized, the listener gets NotInitialized (code 1) before this
    // method returns, and nothing is queued.
    if (!AdInfo.instance.isInitialized()) {
      Log.e(
        LogCategory.PrivonorAds.label,
        "Please make sure you call PrivonorAds.initialize(applicationContext) before any other API calls",
      )
      listener.onAdLoadFailed(PrivonorAdsAdLoadFailureException.NotInitialized())
      return
    }
    val wave = WaveSdk.instance
    AdLogger.logger.d(
      API,
      LogCategory.Load,
      "Ad load API was called",
      PlacementType to AdType.INTERSTITIAL.toPlacementType(),
      LogKeys.AdToken to adToken,
    )
    // The load runs off the caller's thread, so returning from this method says nothing about
    // whether the ad loaded.
    cpuExecutor { wave.adsController().loadInterstitial(adToken, placementId, listener) }
  }

  @JvmStatic
  fun loadRewardedAdFromToken(
    adToken: String,
    placementId: String,
    listener: PrivonorAdsRewardedAdLoadListener,
  ) {
    // This guard works like the interstitial one: a rewarded load before initialization fails
    // right away with code 1.
    if (!AdInfo.instance.isInitialized()) {
      Log.e(
        LogCategory.PrivonorAds.label,
        "Please make sure you call PrivonorAds.initialize(applicationContext) before any other API calls",
      )
      listener.onAdLoadFailed(PrivonorAdsAdLoadFailureException.NotInitialized())
      return
    }
    val wave = WaveSdk.instance
    AdLogger.logger.d(
      API,
      LogCategory.Load,
      "Ad load API was called",
      PlacementType to AdType.VIDEO_REWARDED.toPlacementType(),
      LogKeys.AdToken to adToken,
    )
    cpuExecutor { wave.adsController().loadRewarded(adToken, placementId, listener) }
  }

  @JvmStatic
  fun getBidToken(listener: BiddingTokenListener) {
    if (!AdInfo.instance.isInitialized()) {
      Log.e(
        LogCategory.PrivonorAds.label,
        "Please make sure you call PrivonorAds.initialize(applicationContext) before any other API calls",
      )
      // Callers that are not initialized receive an empty token string instead of an error
      // callback.
      listener.onTokenReady("")
      return
    }
    val wave = WaveSdk.instance
    AdLogger.logger.d(API, LogCategory.BidToken, "GetBidToken API was called")

    // The token is produced through cpuExecutor, so onTokenReady fires later and not inside this
    // call.
    cpuExecutor { wave.adsController().getBidToken(listener) }
  }

  @JvmStatic
  fun setDoNotSell(doNotSell: Boolean) {
    AdLogger.logger.d(API, "SetDoNotSell API was called", Flag to doNotSell)
    // No initialization check is made here, so the flag is queued for WaveSdk even before
    // initialize is called.
    cpuExecutor { WaveSdk.instance.privacy().setDoNotSell(doNotSell) }
  }

  /**
   * Indicates if the ad is covered by COPPA regulations in the US.
   */
  @JvmStatic
  fun setCOPPA(coppa: Boolean) {
    AdLogger.logger.d(API, "SetCOPPA API was called", Flag to coppa)
    cpuExecutor { WaveSdk.instance.privacy().setCoppa(coppa) }
  }

  /**
   * Sets whether the user has given consent.
   */
  @JvmStatic
  fun setHasUserConsent(hasUserConsent: Boolean) {
    AdLogger.logger.d(API, "setHasUserConsent API was called", Flag to hasUserConsent)
    cpuExecutor { WaveSdk.instance.privacy().setUserConsent(hasUserConsent) }
  }
}
