/*
 * Supplies the adapter configuration list to callers once it is known. A list saved in shared
 * preferences is restored at construction. Construction also asks the lifecycle for the remote
 * config, maps it to AdapterConfig entries and saves them. Callers registered before any list
 * exists are queued and run once when the first list arrives, while later callers get the current
 * list at once.
 */
package io.privonor.wave.mediation.adapter.config

import io.privonor.wave.SharedPrefs
import io.privonor.wave.WaveLifecycle
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.mediation.AdapterManifest

class AdapterConfigRepository(
    private val waveLifecycle: WaveLifecycle,
    private val sharedPref: SharedPrefs,
) {

    /**
     * Callers waiting for the first list; the list is emptied after they run.
     */
    private val adaptersConfigListeners = mutableListOf<(List<AdapterConfig>) -> Unit>()
    private var currentConfig: AdaptersConfigWrapper? =
        sharedPref.get(ADAPTERS_CONFIG_KEY, AdaptersConfigWrapper::class.java)

    init {
        fetchLatestConfig()
    }

    private fun fetchLatestConfig() {
        waveLifecycle.whenReady { config ->
            val wrapper = if (config != null) {
                // Entries without a name are dropped and PRIVONOR is always appended. For remote
                // names VUNGLE and some unmapped value, the list is VUNGLE, PRIVONOR, PRIVONOR.
                AdaptersConfigWrapper(
                    configs = config.adapter_configs
                        .filter { it.name != null }
                        .map { adapterConfig ->
                            AdapterConfig(
                                manifest = adapterConfig.name!!.toAdapterManifest(),
                                appId = adapterConfig.app_id,
                                extra = adapterConfig.extra,
                                timeout = adapterConfig.init_timeout ?: AdapterConfig.DEFAULT_INIT_TIMEOUT,
                            )
                        }
                        .plus(AdapterConfig(manifest = AdapterManifest.PRIVONOR))
                )
                    .also { sharedPref.put(ADAPTERS_CONFIG_KEY, it, AdaptersConfigWrapper::class.java) }
            } else {
                // Without a remote config the list holds only PRIVONOR and is not saved.
                AdaptersConfigWrapper(configs = listOf(AdapterConfig(AdapterManifest.PRIVONOR)))
            }
            // A config restored from storage takes precedence; the fetched one is then only persisted.
            if (currentConfig == null) {
                currentConfig = wrapper
                adaptersConfigListeners.forEach { it(wrapper.configs) }
                adaptersConfigListeners.clear()
            }
        }
    }

    private fun AdvancedBidding.toAdapterManifest() = when (this) {
        AdvancedBidding.VUNGLE -> AdapterManifest.VUNGLE
        AdvancedBidding.MINTEGRAL -> AdapterManifest.MINTEGRAL
        AdvancedBidding.META -> AdapterManifest.META
        AdvancedBidding.PANGLE -> AdapterManifest.PANGLE
        else -> AdapterManifest.PRIVONOR
    }

    /**
     * Runs action now when a list is present, otherwise queues it until fetchLatestConfig sets
     * one.
     */
    internal fun onAdaptersConfigReady(action: (List<AdapterConfig>) -> Unit) {
        currentConfig?.let { action(it.configs) }
            ?: run { adaptersConfigListeners.add(action) }
    }

    private companion object {
        const val ADAPTERS_CONFIG_KEY = "io.privonor.wave.ADAPTERS_CONFIG_KEY"
    }
}
