/*
 * Test double of a third-party adapter initializer, under the class name AdapterManifest.PANGLE
 * names: it either answers with a registry whose privacy listener records what it receives, with
 * an interstitial adapter (the SDK's own stands in) and a fixed bid token, or never answers.
 */
package io.privonor.wave.mediation.adapters.pangle

import android.content.Context
import io.privonor.wave.ad.AdType
import io.privonor.wave.dsp.adapter.PrivonorInterstitialAdapter
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreference
import io.privonor.wave.mediation.adapter.BidInfo
import io.privonor.wave.mediation.adapter.init.AdapterInitializationConfig
import io.privonor.wave.mediation.adapter.init.AdapterInitializationListener
import io.privonor.wave.mediation.adapter.init.AdapterInitializer
import io.privonor.wave.mediation.adapter.init.AdapterRegistry
import java.util.concurrent.CopyOnWriteArrayList

class PangleAdapterInitializer : AdapterInitializer() {
    override fun initialize(
        context: Context,
        config: AdapterInitializationConfig,
        listener: AdapterInitializationListener
    ) {
        if (!answers) return
        listener.onSuccess(
            AdapterRegistry(
                adapterManifest = AdapterManifest.PANGLE,
                privacyPreferenceListener = { preferences += it },
                bidInfoProvider = { _, bidInfoListener -> bidInfoListener.onAvailable(BidInfo(BID_TOKEN)) }
            ).register(AdType.INTERSTITIAL, PrivonorInterstitialAdapter)
        )
    }

    companion object {
        const val BID_TOKEN = "pangle-token"

        @Volatile
        var answers = true
        val preferences = CopyOnWriteArrayList<AdapterPrivacyPreference>()
    }
}
