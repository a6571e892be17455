/*
 * The SDK's start-up state. It hands the startup remote config (or null when the fetch failed) to
 * whoever waits for it, holds work queued by invokeOnInit until mediation has started, and then
 * runs that work in order on the cpu executor and reports the end of initialization.
 */
package io.privonor.wave

import io.privonor.wave.api.config.service.v1.RemoteConfig
import io.privonor.wave.sdk.PrivonorInitializationListener
import io.privonor.wave.threading.cpuExecutor

class WaveLifecycle {
    private val lock = Any()

    @Volatile
    private var initialized = false
    private val pendingBlocks = mutableListOf<() -> Unit>()

    private var configReady = false
    private var config: RemoteConfig? = null
    private val configActions = mutableListOf<(RemoteConfig?) -> Unit>()

    @Volatile
    internal var started = false

    @Volatile
    internal var initializationListener: PrivonorInitializationListener? = null

    fun isInitialized(): Boolean = initialized

    fun invokeOnInit(block: () -> Unit) {
        synchronized(lock) {
            if (!initialized) {
                pendingBlocks += block
                return
            }
        }
        cpuExecutor(block)
    }

    fun whenReady(action: (config: RemoteConfig?) -> Unit) {
        val ready = synchronized(lock) {
            if (!configReady) configActions += action
            configReady
        }
        if (ready) action(config)
    }

    internal fun onConfigReady(remoteConfig: RemoteConfig?) {
        val actions = synchronized(lock) {
            if (configReady) return
            configReady = true
            config = remoteConfig
            configActions.toList().also { configActions.clear() }
        }
        actions.forEach { it(remoteConfig) }
    }

    fun onMediationInitialized() {
        val blocks = synchronized(lock) {
            if (initialized) return
            initialized = true
            pendingBlocks.toList().also { pendingBlocks.clear() }
        }
        blocks.forEach { block ->
            try {
                block()
            } catch (t: Throwable) {
                AdLogger.error(AdLogger.LogCategory.Init, "Queued call failed", t)
            }
        }
        WaveInitializer.onMediationInitialized()
    }
}
