/*
 * The in-house ad engine, used under mediation (the three Privonor adapters) and by PrivonorAds
 * (the ads controller, privacy flags). initializer().start() needs the Application attached
 * already; it starts the billing notices (once per container) and the error reports. The companion
 * gives the ad screen its AdRepository and AdSettings.
 */
package io.privonor.wave

import io.privonor.wave.dsp.adapter.PrivonorBannerAdapter
import io.privonor.wave.dsp.adapter.PrivonorInterstitialAdapter
import io.privonor.wave.dsp.adapter.PrivonorVideoRewardedAdapter
import io.privonor.wave.mediation.adapter.BannerAdapter
import io.privonor.wave.mediation.adapter.InterstitialAdapter
import io.privonor.wave.mediation.adapter.VideoRewardedAdapter

class WaveSdk private constructor() {

    class Initializer internal constructor() {
        /** Synchronous and idempotent per container: starts the billing notices. */
        fun start() {
            val registry = ServiceRegistry.instance
            registry.billingRepository.initialize()
            AdLogger.errorReporter = { category, message, t -> ServiceRegistry.instance.errorReporter.report(category, message, t) }
        }
    }

    private val initializer = Initializer()

    fun initializer(): Initializer = initializer

    fun bannerAdapter(): BannerAdapter = PrivonorBannerAdapter

    fun rewardedAdapter(): VideoRewardedAdapter = PrivonorVideoRewardedAdapter

    fun interstitialAdapter(): InterstitialAdapter = PrivonorInterstitialAdapter

    fun adsController(): AdsController = ServiceRegistry.instance.adsController

    fun privacy(): PrivacyStore = ServiceRegistry.instance.privacy

    companion object {
        val instance: WaveSdk by lazy { WaveSdk() }

        @JvmStatic
        fun getAdRepository(): AdRepository = ServiceRegistry.instance.adRepository

        @JvmStatic
        fun getAdSettings(): AdSettings = ServiceRegistry.instance.adSettings
    }
}
