/*
 * Starts the SDK for PrivonorWave: attaches the Application, fetches the remote adapter config from
 * the config server, starts mediation, and when mediation has finished tells the initialization
 * listener on the UI thread. Initialization succeeds when at least one adapter has started.
 * Calling initialize again only replaces the listener, or reports success at once once done.
 */
package io.privonor.wave

import android.app.Application
import io.privonor.wave.api.config.service.v1.GetConfigRequest
import io.privonor.wave.api.config.service.v1.RemoteConfig
import io.privonor.wave.sdk.PrivonorInitializationListener
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

object WaveInitializer {

    fun isInitialized(): Boolean = ServiceRegistry.instance.lifecycle.isInitialized()

    /**
     * Work runs on the cpu executor, so the method returns before any step below has run. Every
     * result reaches the listener later, on the UI thread.
     */
    fun initialize(application: Application, hashedUserId: String?, listener: PrivonorInitializationListener?) {
        cpuExecutor {
            val registry = ServiceRegistry.instance
            val lifecycle = registry.lifecycle
            if (lifecycle.isInitialized()) {
                // Already done: this listener gets the result at once but is not stored.
                listener?.let { notify(registry, it) }
                return@cpuExecutor
            }
            // Stored even while a run is in progress, so that run's end reports to the latest
            // listener. A null listener keeps the one set earlier.
            listener?.let { lifecycle.initializationListener = it }
            // A run is under way; swapping the listener was all this call had to do.
            if (lifecycle.started) return@cpuExecutor
            lifecycle.started = true
            AdLogger.info(AdLogger.LogCategory.Init, "Initializing")
            try {
                registry.attach(application)
                // Set only after attach, and also passed into the config request below.
                registry.users.hashedUserId = hashedUserId
                registry.adapterConfigRepository
                fetchConfig(registry, application, hashedUserId)
                registry.mediationInitializer()
            } catch (e: Exception) {
                AdLogger.error(AdLogger.LogCategory.Init, "Initialization failed", e)
                // Cleared so a later initialize call can start over. The stored listener is kept,
                // and it is the one told of the failure.
                lifecycle.started = false
                lifecycle.initializationListener?.let { initializationListener ->
                    uiExecutor { initializationListener.onInitializationFailed(AdException("Initialization failed", e)) }
                }
            }
        }
    }

    /**
     * Runs on the caller's thread. Once initialized, the new listener is told right away;
     * otherwise it waits for onMediationInitialized.
     */
    fun setInitializationListener(listener: PrivonorInitializationListener) {
        val registry = ServiceRegistry.instance
        registry.lifecycle.initializationListener = listener
        if (registry.lifecycle.isInitialized()) {
            notify(registry, listener)
        }
    }

    /**
     * Reached from WaveLifecycle.onMediationInitialized after the work queued by invokeOnInit has
     * run, so the listener hears of success only after that work.
     */
    internal fun onMediationInitialized() {
        val registry = ServiceRegistry.instance
        AdLogger.info(
            AdLogger.LogCategory.Init,
            AdLogger.LogCategory.Mediation,
            "Mediation initialized",
            "adapters" to registry.adapterStateHolder.getAvailableAdapters().map { it.first }.distinct()
        )
        registry.lifecycle.initializationListener?.let { notify(registry, it) }
    }

    private fun notify(registry: ServiceRegistry, listener: PrivonorInitializationListener) {
        // Computed on the calling thread when notify is called; only the callback moves to the UI
        // thread. Any available adapter means success.
        val started = registry.adapterStateHolder.getAvailableAdapters().isNotEmpty()
        uiExecutor {
            if (started) {
                listener.onInitializationSuccess()
            } else {
                listener.onInitializationFailed(AdException("No adapter could be started"))
            }
        }
    }

    private fun fetchConfig(registry: ServiceRegistry, application: Application, hashedUserId: String?) {
        val request = GetConfigRequest(
            sdk_version = RequestHeaders.SDK_VERSION,
            package_name = application.packageName,
            hashed_user_id = hashedUserId,
        )
        // Authentication headers come from the environment's base URL and the registry's current
        // header values. The answer is read with RemoteConfig.ADAPTER.
        RpcClient.create(request, AuthHeaders.create(Environment.baseUrl(), registry.headers.values()))
            .execute(
                RemoteConfig.ADAPTER,
                { config -> registry.lifecycle.onConfigReady(config) },
                { error ->
                    AdLogger.warn(AdLogger.LogCategory.Init, AdLogger.LogCategory.Network, "Config fetch failed", error)
                    // A failed fetch still releases everyone waiting in whenReady, with a null
                    // config. onConfigReady acts only on its first call, so a second answer is
                    // ignored.
                    registry.lifecycle.onConfigReady(null)
                }
            )
    }
}
