/*
 * Starts every enabled mediation adapter and tells WaveLifecycle once all of them have finished by
 * success, failure or timeout. Invoking the class first hooks the privacy notifier to the
 * provider, then waits for the adapter config. Each enabled adapter is registered with the state
 * holder and added to a pending list, and its initializer is loaded by class name. Every outcome
 * is recorded in AdapterStateHolder and removes the adapter from the pending list, and an empty
 * list triggers onMediationInitialized.
 */
package io.privonor.wave.mediation

import android.content.Context
import io.privonor.wave.PrivacyPreferenceProvider
import io.privonor.wave.WaveLifecycle
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreference
import io.privonor.wave.mediation.adapter.AdapterStateHolder
import io.privonor.wave.mediation.adapter.config.AdapterConfig
import io.privonor.wave.mediation.adapter.config.AdapterConfigRepository
import io.privonor.wave.mediation.adapter.init.AdapterInitializationConfig
import io.privonor.wave.mediation.adapter.init.AdapterInitializationException
import io.privonor.wave.mediation.adapter.init.AdapterInitializationListener
import io.privonor.wave.mediation.adapter.init.AdapterInitializer
import io.privonor.wave.mediation.adapter.init.AdapterRegistry
import io.privonor.wave.threading.cpuExecutor
import java.util.Collections

internal class MediationInitializer(
    private val context: Context,
    private val adapterConfigRepository: AdapterConfigRepository,
    private val adapterStateHolder: AdapterStateHolder,
    private val privacyPreferenceProvider: PrivacyPreferenceProvider,
    private val mediationPrivacyPreferenceNotifier: MediationPrivacyPreferenceNotifier,
    private val waveLifecycle: WaveLifecycle,
) {

    /**
     * Manifests whose initialization outcome has not arrived yet; filled all at once before any
     * initializer runs. Outcomes arrive on adapter and executor threads, so the list is synchronized.
     */
    private val pendingInitializationAdapters = Collections.synchronizedList(mutableListOf<AdapterManifest>())

    private fun checkForInitializationCompletion() {
        if (pendingInitializationAdapters.isEmpty()) {
            waveLifecycle.onMediationInitialized()
        }
    }

    /**
     * Loads the initializer by the manifest's class name through reflection; a missing class, a
     * failed construction or an instance that is not an AdapterInitializer all give null.
     */
    private fun createAdapterInitializerInstance(adapterManifest: AdapterManifest): AdapterInitializer? {
        return try {
            Class
                .forName(adapterManifest.initializerClass)
                .newInstance()
                as? AdapterInitializer
        } catch (e: Exception) {
            null
        }
    }

    private fun initializeAdapters() {
        adapterConfigRepository.onAdaptersConfigReady { enabledAdapters ->
            adapterStateHolder.registerEnabledAdapters(enabledAdapters.map { it.manifest })
            // Every manifest is added before the first initializer starts, so an adapter that
            // answers at once cannot empty the list and signal completion while others are still
            // unstarted.
            pendingInitializationAdapters.addAll(enabledAdapters.map { it.manifest })
            enabledAdapters.forEach { adapterConfig ->
                createAdapterInitializerInstance(adapterConfig.manifest)?.apply {
                    initialize(
                        context,
                        adapterConfig.toInitializationConfig(),
                        object : StateFullAdapterInitializationListener(adapterConfig.timeout) {
                            override fun success(adapterRegistry: AdapterRegistry) {
                                onSuccessFullAdapterInitialization(
                                    adapterConfig.appId,
                                    adapterConfig.extra,
                                    adapterRegistry
                                )
                            }

                            override fun failure(exception: AdapterInitializationException) {
                                onFailedAdapterInitialization(adapterConfig.manifest, exception)
                            }
                        }
                    )
                } ?: onFailedAdapterInitialization(
                    adapterConfig.manifest,
                    AdapterInitializationException.NotImplemented
                )
            }
            // With no adapter there is no outcome to wait for.
            if (enabledAdapters.isEmpty()) checkForInitializationCompletion()
        }
    }

    /**
     * Privacy values are read when the config is built; later changes reach the adapter only
     * through the listener registered after its successful initialization.
     */
    private fun AdapterConfig.toInitializationConfig(): AdapterInitializationConfig {
        return AdapterInitializationConfig(
            appId = appId,
            extra = extra,
            privacyPreference = AdapterPrivacyPreference(
                isConsented = privacyPreferenceProvider.isConsented(),
                isGDPR = privacyPreferenceProvider.isGdpr(),
                ccpaString = privacyPreferenceProvider.ccpaString(),
            )
        )
    }

    internal operator fun invoke() {
        // The notifier is hooked to the provider before any adapter starts, so preference changes
        // arriving during initialization are forwarded to adapters already registered.
        mediationPrivacyPreferenceNotifier.initialize()
        initializeAdapters()
    }

    private fun onSuccessFullAdapterInitialization(
        appId: String?,
        extraKey: String?,
        adapterRegistry: AdapterRegistry
    ) {
        adapterStateHolder.adapterInitialized(
            appId,
            extraKey,
            adapterRegistry
        )
        // From here on this adapter receives privacy preference changes.
        mediationPrivacyPreferenceNotifier.registerListener(adapterRegistry.privacyPreferenceListener)
        // The manifest removed is the one the registry reports, not the config's own.
        pendingInitializationAdapters.remove(adapterRegistry.adapterManifest)
        checkForInitializationCompletion()
    }

    private fun onFailedAdapterInitialization(
        adapterManifest: AdapterManifest,
        exception: AdapterInitializationException
    ) {
        adapterStateHolder.adapterInitializationFailed(adapterManifest, exception)
        pendingInitializationAdapters.remove(adapterManifest)
        checkForInitializationCompletion()
    }

    /**
     * Lets only the first of success, failure or timeout through to the subclass, so each adapter
     * leaves the pending list once even if it also answers after the timeout.
     */
    private abstract class StateFullAdapterInitializationListener(timeoutMs: Long) :
        AdapterInitializationListener {
        private var active: Boolean = true

        init {
            // Reports a timeout unless a result has already been delivered.
            cpuExecutor(timeoutMs) {
                onFailure(AdapterInitializationException.Timeout)
            }
        }

        fun deactivate() {
            active = false
        }

        fun isActive(): Boolean = active

        abstract fun failure(exception: AdapterInitializationException)

        abstract fun success(adapterRegistry: AdapterRegistry)

        final override fun onFailure(exception: AdapterInitializationException) {
            synchronized(this) {
                if (!isActive()) {
                    return
                }
                deactivate()
            }
            failure(exception)
        }

        final override fun onSuccess(registry: AdapterRegistry) {
            synchronized(this) {
                if (!isActive()) {
                    return
                }
                deactivate()
            }
            success(registry)
        }
    }
}
