/*
 * Gathers debug entry points in a singleton, with @JvmStatic on those meant for Java callers:
 * device attribute overrides, test-user and crash triggers, environment switching and mocked
 * banner, interstitial, MRAID and rewarded ad loads. Only environment listening and the version
 * name return or deliver anything; every other call returns at once and leaves no state behind.
 */
package io.privonor.wave.debug

import android.app.Activity
import android.content.Context
import io.privonor.wave.Environment
import io.privonor.wave.sdk.PrivonorAdListener
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

/**
 * Debug hooks. Apart from environment listening and the version name, they do nothing in this build.
 */
@Suppress("unused")
object PrivonorWaveDebug {

    @JvmStatic
    fun setCustomCarrier(customCarrier: String?) {

    }

    @JvmStatic
    fun setCustomDeviceModel(customDeviceModel: String?) {

    }

    @JvmStatic
    fun setCustomDeviceSize(customDeviceSize: Pair<Int, Int>?) {

    }

    @JvmStatic
    fun setCustomScreenPPI(customScreenPPI: Int?) {

    }

    @JvmStatic
    fun setCustomOSVersion(customOSVersion: String?) {

    }

    @JvmStatic
    fun setCustomLanguage(customLanguage: String?) {

    }

    @JvmStatic
    fun setTabletDeviceType(isTablet: Boolean?) {

    }

    @JvmStatic
    fun setCustomIP(customIP: String?) {

    }

    /**
     * Registration happens inside a cpuExecutor block. Every environment the observer receives is
     * re-dispatched through uiExecutor before action runs, with the pair's first element the
     * environment's name and the second its url. Because registration is itself queued, a change
     * made right after this returns may come before the observer is in place.
     */
    fun listenToEnvironmentChange(action: (Pair<String, String>) -> Unit) {
        cpuExecutor {
            Environment.observe {
                uiExecutor {
                    action(it.name to it.url)
                }
            }
        }
    }

    /**
     * The version is a fixed literal, unaffected by any environment change.
     */
    fun getVersionName(): String = "1.7.0"

    fun triggerFileLogger(context: Context) {

    }

    @JvmStatic
    fun setTestUser(isTestUser: Boolean) {

    }

    @JvmStatic
    fun crash() {

    }

    @JvmStatic
    fun throwUnhandledException() {

    }

    fun updateEnvironment(environment: String) {

    }

    fun loadMockedBanner(
        enableMock: Boolean,
        activity: Activity,
        placementId: String,
        privonorBannerConfig: PrivonorBannerConfig,
        mockIndex: Int,
        privonorBannerAdListener: PrivonorBannerAdListener?
    ) {

    }

    fun loadMockedInterstitialVast(
        enableMock: Boolean,
        placementId: String,
        mockIndex: Int,
        privonorAdListener: PrivonorAdListener?
    ) {

    }

    fun loadMockedMraid(
        enableMock: Boolean,
        placementId: String,
        mockIndex: Int,
        privonorAdListener: PrivonorAdListener?
    ) {

    }

    fun loadMockedRewardedVast(
        enableMock: Boolean,
        placementId: String,
        mockIndex: Int,
        privonorAdListener: PrivonorAdListener?
    ) {

    }
}
