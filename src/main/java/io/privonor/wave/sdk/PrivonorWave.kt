/*
 * Serves as the SDK's single public entry point: each method checks
 * WaveInitializer.isInitialized() and hands the call to a WaveCore service. Setters and ad loads
 * always run on cpuExecutor, and before initialization they are wrapped in
 * WaveCore.lifecycle().invokeOnInit rather than being called directly. Availability checks and
 * banner show, hide, destroy and refresh calls return false or do nothing until initialization,
 * and full-screen show calls report an error to their listener through uiExecutor. The impression
 * listeners are kept in WaveCore's ad state notifier, the adapter methods ignore their arguments,
 * and the consent-screen methods only log.
 */
package io.privonor.wave.sdk

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.annotation.MainThread
import io.privonor.wave.AdException
import io.privonor.wave.WaveCore
import io.privonor.wave.WaveInitializer
import io.privonor.wave.ad.AdType
import io.privonor.wave.sdk.adapter.MetaAdapterInfo
import io.privonor.wave.sdk.adapter.MintegralAdapterInfo
import io.privonor.wave.sdk.adapter.PangleAdapterInfo
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

object PrivonorWave {
    /**
     * Log tag for the error lines written by openConsentScreen and hasUserConsent.
     */
    private const val TAG = "PrivonorWave"

    /**
     * Keeps the listener: each interstitial, rewarded and banner ad shown from then on is reported
     * to it once, on the background executor. Adding the same listener twice keeps it once.
     *
     * @param listener Receives the impressions
     */
    @JvmStatic
    fun addAdImpressionDataListener(listener: PrivonorImpressionDataListener) {
        WaveCore.adState().addImpressionListener(listener)
    }

    /**
     * Drops a listener kept by addAdImpressionDataListener.
     *
     * @param listener The listener to drop
     */
    @JvmStatic
    fun removeAdImpressionDataListener(listener: PrivonorImpressionDataListener) {
        WaveCore.adState().removeImpressionListener(listener)
    }

    /**
     * Does nothing.
     *
     * @param pangleAdapterInfo Ignored
     * @param listener Ignored
     */
    @JvmStatic
    @JvmOverloads
    fun enablePangleAdapter(
        pangleAdapterInfo: PangleAdapterInfo?,
        listener: PrivonorAdapterListener? = null
    ) {
    }

    /**
     * Does nothing.
     *
     * @param vungleAdapterInfo Ignored
     * @param listener Ignored
     */
    @JvmStatic
    @JvmOverloads
    fun enableVungleAdapter(
        vungleAdapterInfo: VungleAdapterInfo?,
        listener: PrivonorAdapterListener? = null
    ) {
    }

    /**
     * Does nothing.
     *
     * @param mintegralAdapterInfo Ignored
     * @param listener Ignored
     */
    @JvmStatic
    @JvmOverloads
    fun enableMintegralAdapter(
        mintegralAdapterInfo: MintegralAdapterInfo?,
        listener: PrivonorAdapterListener? = null
    ) {
    }

    /**
     * Does nothing.
     *
     * @param metaAdapterInfo Ignored
     * @param listener Ignored
     */
    @JvmStatic
    @JvmOverloads
    fun enableMetaAdapter(
        metaAdapterInfo: MetaAdapterInfo?,
        listener: PrivonorAdapterListener? = null
    ) {
    }

    /**
     * Initializes the SDK.
     *
     * @param application The application context
     * @param hashedUserId Optional hashed user ID
     * @param listener Initialization callback listener
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        application: Application,
        hashedUserId: String? = null,
        listener: PrivonorInitializationListener? = null
    ) {
        // Every initialize overload ends here; WaveInitializer receives only the application, the
        // hashed user id and the listener.
        WaveInitializer.initialize(application, hashedUserId, listener)
    }

    /**
     * Overload taking appchainEnabled; the Boolean is not passed on, and the hashed user id is
     * always sent as null.
     */
    @JvmStatic
    fun initialize(
        application: Application,
        appchainEnabled: Boolean?,
        listener: PrivonorInitializationListener?
    ) {
        // The cast makes the target the String?/listener overload; a bare null would also match
        // this Boolean? overload and would not compile as ambiguous.
        initialize(application, null as String?, listener)
    }

    @JvmStatic
    fun initialize(
        application: Application,
        appchainEnabled: Boolean?
    ) {
        // Both nulls are cast so the call resolves to the String?/listener overload rather than to
        // itself or to the String?/Boolean? overload, all of which accept three nulls.
        initialize(application, null as String?, null as PrivonorInitializationListener?)
    }

    @JvmStatic
    fun initialize(
        application: Application,
        hashedUserId: String?,
        appchainEnabled: Boolean?,
        listener: PrivonorInitializationListener?
    ) {
        // Drops appchainEnabled and forwards the other three arguments unchanged.
        initialize(application, hashedUserId, listener)
    }

    @JvmStatic
    fun initialize(
        application: Application,
        hashedUserId: String?,
        appChainDeviceId: Boolean?
    ) {
        // null as? PrivonorInitializationListener still evaluates to null, but its static type picks
        // the listener overload; a plain null would match this String?/Boolean? overload as well.
        initialize(application, hashedUserId, null as? PrivonorInitializationListener)
    }

    /**
     * Checks if an interstitial ad is ready.
     *
     * @param placementId The placement identifier
     * @return true if ad is loaded
     */
    @JvmStatic
    fun isInterstitialAdAvailable(placementId: String): Boolean {
        // Before initialization this returns false without touching WaveCore.
        if (!WaveInitializer.isInitialized()) return false
        // Availability is looked up by placement id alone; isRewardedAdAvailable makes the same
        // call.
        return WaveCore.fullScreenAds().isAvailable(placementId)
    }

    /**
     * Checks if a rewarded ad is ready.
     *
     * @param placementId The placement identifier
     * @return true if ad is loaded
     */
    @JvmStatic
    fun isRewardedAdAvailable(placementId: String): Boolean {
        if (!WaveInitializer.isInitialized()) return false
        return WaveCore.fullScreenAds().isAvailable(placementId)
    }

    /**
     * Loads a banner ad.
     *
     * @param activity Activity context
     * @param placementId The placement identifier
     * @param bannerConfig Banner configuration
     * @param listener Optional ad listener
     */
    @JvmStatic
    @JvmOverloads
    fun loadBannerAd(
        activity: Activity,
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        listener: PrivonorBannerAdListener? = null
    ) {
        // Both branches post to cpuExecutor, so the caller's thread never does the load; they
        // differ only in whether the load is wrapped in invokeOnInit. The activity is held by the
        // lambda until it runs.
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                WaveCore.bannerAds().loadBanner(activity, placementId, bannerConfig, listener)
            }
        } else {
            cpuExecutor {
                // The initialization check was made on the caller's thread; here the load is
                // handed to the lifecycle instead of being called directly.
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.bannerAds().loadBanner(activity, placementId, bannerConfig, listener)
                }
            }
        }
    }

    /**
     * Loads an interstitial ad.
     *
     * @param placementId The placement identifier
     * @param listener Optional ad listener
     */
    @JvmStatic
    @JvmOverloads
    fun loadInterstitialAd(placementId: String, listener: PrivonorAdListener? = null) {
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                // AdType.INTERSTITIAL selects the format; the same fullScreenAds service also
                // handles rewarded loads.
                WaveCore.fullScreenAds().loadAd(placementId, AdType.INTERSTITIAL, listener)
            }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.fullScreenAds().loadAd(placementId, AdType.INTERSTITIAL, listener)
                }
            }
        }
    }

    /**
     * Loads a rewarded ad.
     *
     * @param placementId The placement identifier
     * @param listener Optional ad listener
     */
    @JvmStatic
    @JvmOverloads
    fun loadRewardedAd(placementId: String, listener: PrivonorAdListener? = null) {
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                // AdType.VIDEO_REWARDED is what separates this from loadInterstitialAd; the
                // placement id and listener are passed the same way.
                WaveCore.fullScreenAds().loadAd(placementId, AdType.VIDEO_REWARDED, listener)
            }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.fullScreenAds().loadAd(placementId, AdType.VIDEO_REWARDED, listener)
                }
            }
        }
    }

    /**
     * Opens no screen, as the consent service is no longer provided. Logs an error and
     * calls the callback right away.
     *
     * @param activity Activity context
     * @param callback Optional completion callback
     * @param forceShow Ignored
     */
    @JvmStatic
    @JvmOverloads
    fun openConsentScreen(
        activity: Activity, callback: PrivonorCMPListener? = null, forceShow: Boolean = false
    ) {
        // Logged at error level on every call, whatever the activity or forceShow.
        Log.e(TAG, "CMP service is no longer provided by Wave.")
        // The callback runs synchronously on the caller's thread, before this method returns; a
        // null callback is skipped.
        callback?.onFinished()
    }

    /**
     * Logs an error, as the consent service is no longer provided.
     *
     * @return always false
     */
    @JvmStatic
    fun hasUserConsent(): Boolean {
        Log.e(TAG, "CMP service is no longer provided by Wave.")
        // Fixed result; values passed to setHasUserConsent do not change it.
        return false
    }

    /**
     * Sets the user's consent status
     * @param hasUserConsent Whether the user has given consent
     */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean) {
        if (WaveInitializer.isInitialized()) {
            // The flag is stored through WaveCore.consent() on the background executor, so the
            // call returns before it takes effect.
            cpuExecutor { WaveCore.consent().setHasUserConsent(hasUserConsent) }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.consent().setHasUserConsent(
                        hasUserConsent
                    )
                }
            }
        }
    }

    /**
     * Displays a banner ad.
     *
     * @param placementId The placement identifier
     */
    @JvmStatic
    fun showBannerAd(placementId: String) {
        if (WaveInitializer.isInitialized()) {
            // Runs on the caller's thread, with no executor. Before initialization the call is
            // dropped, not queued as banner loads are.
            WaveCore.bannerAds().showBanner(placementId)
        }
    }

    /**
     * Hides a banner ad that was previously loaded.
     *
     * @param placementId The placement identifier.
     */
    @JvmStatic
    fun hideBannerAd(placementId: String) {
        if (WaveInitializer.isInitialized()) {
            // Hiding is skipped entirely before initialization; a banner loaded later stays as it
            // is.
            WaveCore.bannerAds().hideBanner(placementId)
        }
    }

    /**
     * Destroys a banner ad.
     *
     * @param placementId The placement identifier.
     */
    @JvmStatic
    fun destroyBannerAd(placementId: String) {
        if (WaveInitializer.isInitialized()) {
            // Same gate as show and hide; before initialization nothing is destroyed and nothing
            // is remembered.
            WaveCore.bannerAds().destroyBanner(placementId)
        }
    }

    /**
     * Turns on automatic refresh for the placement's banner through bannerAds(); before
     * initialization the call has no effect.
     */
    @JvmStatic
    fun startBannerAutoRefresh(placementId: String) {
        if (WaveInitializer.isInitialized()) {
            WaveCore.bannerAds().startAutoRefresh(placementId)
        }
    }

    /**
     * Turns off automatic refresh for the placement's banner; ignored before initialization.
     */
    @JvmStatic
    fun stopBannerAutoRefresh(placementId: String) {
        if (WaveInitializer.isInitialized()) {
            WaveCore.bannerAds().stopAutoRefresh(placementId)
        }
    }

    /**
     * Sets initialization listener.
     *
     * @param listener Initialization callback listener
     */
    @JvmStatic
    fun setInitializationListener(listener: PrivonorInitializationListener) {
        // Not gated on isInitialized: the listener always reaches WaveInitializer, on the
        // background executor.
        cpuExecutor {
            WaveInitializer.setInitializationListener(listener)
        }
    }

    /**
     * Shows an interstitial ad.
     *
     * @param activity Activity context
     * @param placementId The placement identifier
     * @param listener Optional show listener
     */
    @JvmStatic
    @JvmOverloads
    @MainThread
    fun showInterstitialAd(
        activity: Activity, placementId: String, listener: PrivonorAdShowListener? = null
    ) {
        // Runs synchronously, as @MainThread states, so that the activity is used on the thread
        // that owns it.
        if (WaveInitializer.isInitialized()) {
            WaveCore.fullScreenAds().showAd(activity, placementId, AdType.INTERSTITIAL, listener)
        } else if (listener != null) {
            // The error is posted to uiExecutor so the listener is called on the UI thread; with a
            // null listener the call ends silently.
            uiExecutor {
                listener.onError(AdException("Not initialized"))
            }
        }
    }

    /**
     * Shows a rewarded ad.
     *
     * @param activity Activity context
     * @param placementId The placement identifier
     * @param listener Optional show listener
     */
    @JvmStatic
    @JvmOverloads
    @MainThread
    fun showRewardedAd(
        activity: Activity, placementId: String, listener: PrivonorRewardedAdShowListener? = null
    ) {
        if (WaveInitializer.isInitialized()) {
            // The rewarded listener is passed where the interstitial path passes a plain show
            // listener; only AdType differs.
            WaveCore.fullScreenAds().showAd(activity, placementId, AdType.VIDEO_REWARDED, listener)
        } else if (listener != null) {
            uiExecutor {
                listener.onError(AdException("Not initialized"))
            }
        }
    }

    /**
     * Sets user acquisition parameters.
     *
     * @param uaParams UA parameters
     */
    @JvmStatic
    fun setUAParameters(uaParams: UserAcquisitionParameters) {
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                // Parameters are stored off the caller's thread; before initialization the same
                // call is wrapped in invokeOnInit.
                WaveCore.userAcquisition().setUserAcquisitionParameters(uaParams)
            }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.userAcquisition().setUserAcquisitionParameters(uaParams)
                }
            }
        }
    }

    /**
     * Sets user ID.
     *
     * @param userId Unique user identifier
     */
    @JvmStatic
    fun setUserId(userId: String) {
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                // The id reaches userManager only on cpuExecutor, so a call right after this may
                // still see the previous id.
                WaveCore.userManager().setUserId(userId)
            }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.userManager().setUserId(userId)
                }
            }
        }
    }

    /**
     * Sets the COPPA flag.
     *
     * @param isCoppaEnabled Whether COPPA applies
     */
    @JvmStatic
    fun setCOPPA(isCoppaEnabled: Boolean) {
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                // Same pattern as the other consent setters: background executor, wrapped in
                // invokeOnInit before initialization.
                WaveCore.consent().setCoppa(isCoppaEnabled)
            }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.consent().setCoppa(isCoppaEnabled)
                }
            }
        }
    }

    /**
     * Sets whether the user has requested that their online data should not be used for
     * advertising.
     *
     * @param doNotSell true if the user requested that their online data should not be used for advertising
     */
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean) {
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                // Stored through the same consent service as COPPA and user consent.
                WaveCore.consent().setDoNotSell(doNotSell)
            }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.consent().setDoNotSell(doNotSell)
                }
            }
        }
    }

    /**
     * Updates wrapper information.
     *
     * @param wrapper Wrapper name
     * @param wrapperVersion Wrapper version
     */
    @JvmStatic
    fun updateWrapper(wrapper: String, wrapperVersion: String) {
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                // Name and version are passed together in one call, so they are updated as a pair.
                WaveCore.wrapperManager().update(wrapper, wrapperVersion)
            }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.wrapperManager().update(wrapper, wrapperVersion)
                }
            }
        }
    }

    /**
     * Sets user profile information.
     *
     * @param profile User profile data
     */
    fun setUserProfile(profile: PrivonorUserProfile?) {
        // This method has no @JvmStatic, so Java callers reach it through PrivonorWave.INSTANCE. A
        // null profile is accepted and passed on unchanged.
        if (WaveInitializer.isInitialized()) {
            cpuExecutor {
                WaveCore.userManager().setUserProfile(profile)
            }
        } else {
            cpuExecutor {
                WaveCore.lifecycle().invokeOnInit {
                    WaveCore.userManager().setUserProfile(profile)
                }
            }
        }
    }
}
