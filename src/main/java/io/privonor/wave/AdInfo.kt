/*
 * The init state of PrivonorAds: initialize attaches the Application, keeps the SDK hash for the
 * request headers and bid tokens, starts the Wave engine and then tells the listener on the main
 * thread.
 */
package io.privonor.wave

import android.app.Application
import io.privonor.wave.dsp.ads.PrivonorAdsException
import io.privonor.wave.dsp.ads.PrivonorAdsInitializationListener
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

class AdInfo internal constructor() {

    @Volatile
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    fun initialize(application: Application, sdkHash: String, listener: PrivonorAdsInitializationListener) {
        cpuExecutor {
            try {
                val registry = ServiceRegistry.instance
                registry.attach(application)
                registry.headers.sdkHash = sdkHash
                WaveSdk.instance.initializer().start()
                initialized = true
                AdLogger.info(AdLogger.LogCategory.PrivonorAds, AdLogger.LogCategory.Init, "Initialized")
                uiExecutor { listener.onInitializationSucceeded() }
            } catch (e: Exception) {
                AdLogger.error(AdLogger.LogCategory.PrivonorAds, AdLogger.LogCategory.Init, "Initialization failed", e)
                uiExecutor {
                    listener.onInitializationFailed(
                        PrivonorAdsException(0, "INITIALIZATION_FAILED", "Privonor Ads SDK could not be initialized.", e)
                    )
                }
            }
        }
    }

    companion object {
        val instance: AdInfo
            get() = ServiceRegistry.instance.adInfo
    }
}
