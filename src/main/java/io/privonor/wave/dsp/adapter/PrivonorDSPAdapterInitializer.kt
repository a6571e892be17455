/*
 * Starts the Wave SDK and then reports success with a registry that binds the banner, rewarded and
 * interstitial ad types to the SDK's adapters. Failure is never reported from here. Every bid-info
 * request is answered at once with an empty BidInfo rather than looked up.
 */
package io.privonor.wave.dsp.adapter

import android.content.Context
import io.privonor.wave.WaveSdk
import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.adapter.BidInfo
import io.privonor.wave.mediation.adapter.init.AdapterInitializationConfig
import io.privonor.wave.mediation.adapter.init.AdapterInitializationListener
import io.privonor.wave.mediation.adapter.init.AdapterInitializer
import io.privonor.wave.mediation.adapter.init.AdapterRegistry

class PrivonorDSPAdapterInitializer : AdapterInitializer() {

    override fun initialize(
        context: Context,
        config: AdapterInitializationConfig,
        listener: AdapterInitializationListener
    ) {
        val wave = WaveSdk.instance
        // start() runs to its return before onSuccess is called, so the mediation layer receives
        // the adapters only after that call.
        wave.initializer().start()

        listener.onSuccess(
            AdapterRegistry(
                adapterManifest = AdapterManifest.PRIVONOR,
                // reports an empty bid right away
                bidInfoProvider = { _, bidInfoListener ->
                    bidInfoListener.onAvailable(BidInfo(null))
                }
            )
                .register(AdType.BANNER, wave.bannerAdapter())
                .register(AdType.VIDEO_REWARDED, wave.rewardedAdapter())
                .register(AdType.INTERSTITIAL, wave.interstitialAdapter())
        )
    }
}
