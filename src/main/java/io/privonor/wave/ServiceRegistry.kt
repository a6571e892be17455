/*
 * The one container of the SDK's services. The lifecycle and the privacy and user stores exist
 * from the start (the public API reaches them before initialization); everything else is created
 * on first use, after attach has given the container the Application.
 */
package io.privonor.wave

import android.app.Application
import androidx.annotation.VisibleForTesting
import io.privonor.wave.mediation.MediationAdRequestExtraProvider
import io.privonor.wave.mediation.MediationInitializer
import io.privonor.wave.mediation.MediationPrivacyPreferenceNotifier
import io.privonor.wave.mediation.adapter.AdapterStateHolder
import io.privonor.wave.mediation.adapter.config.AdapterConfigRepository
import io.privonor.wave.repo.BillingRepository
import java.util.UUID

/**
 * Eager fields are built together with the container. A lazy service that takes the application
 * throws IllegalStateException when first used before attach. attach stores the Application once
 * under the lock, then, outside the lock, hands it to Environment and loads saved privacy values
 * into the store. The companion holds the current container, which reset replaces wholesale.
 */
class ServiceRegistry {
    val lifecycle = WaveLifecycle()
    val privacy = PrivacyStore()
    val users = UserStore()

    @Volatile
    private var attached: Application? = null

    /**
     * Throws until attach has run; every service built from this value inherits that precondition.
     */
    val application: Application
        get() = attached ?: throw IllegalStateException("The SDK is not initialized")

    fun isAttached(): Boolean = attached != null

    fun attach(application: Application) {
        synchronized(this) {
            // Only the first Application is kept; later calls return without touching Environment
            // or the privacy store.
            if (attached != null) return
            attached = application
        }
        Environment.attach(application)
        // Reading prefs here forces the lazy JsonConverter and SharedPrefs to be built; privacy
        // values set before attach take precedence over the saved ones.
        privacy.attach(prefs)
    }

    val json: JsonConverter by lazy { JsonConverter() }
    val prefs: SharedPrefs by lazy { SharedPrefs(application, json) }
    val headers: RequestHeaders by lazy { RequestHeaders(application, users) }
    val connectionInfo: ConnectionInfoProvider by lazy { ConnectionInfoProvider() }

    val adapterConfigRepository: AdapterConfigRepository by lazy { AdapterConfigRepository(lifecycle, prefs) }
    internal val adapterStateHolder: AdapterStateHolder by lazy { AdapterStateHolder() }
    val privacyNotifier: MediationPrivacyPreferenceNotifier by lazy { MediationPrivacyPreferenceNotifier(privacy) }
    internal val mediationInitializer: MediationInitializer by lazy {
        MediationInitializer(application, adapterConfigRepository, adapterStateHolder, privacy, privacyNotifier, lifecycle)
    }
    internal val mediationAdRequestExtraProvider: MediationAdRequestExtraProvider by lazy {
        MediationAdRequestExtraProvider(adapterStateHolder)
    }

    /**
     * Fixed for each container, so a new session id comes only with a new registry, as after
     * reset.
     */
    val sessionId: String = UUID.randomUUID().toString()
    val adStateNotifier: AdStateNotifier by lazy { AdStateNotifier() }
    val adRepository: AdRepository by lazy { AdRepository() }
    val adSettings: AdSettings by lazy { AdSettings() }
    val adInfo: AdInfo by lazy { AdInfo() }
    val adServerClient: AdServerClient by lazy { AdServerClient(application, headers, connectionInfo, privacy, users) }
    val adsController: AdsController by lazy {
        AdsController(application, adServerClient, adStateNotifier, headers, privacy, sessionId)
    }
    /**
     * Receives the container itself and reads adRepository from it on each use, rather than
     * holding its own reference.
     */
    val fullscreenAdController: FullscreenAdController by lazy { FullscreenAdController(this) }
    internal val billingRepository: BillingRepository by lazy {
        BillingRepository(
            application, TrackingParameterProvider(application, sessionId), BillingTrackerClient(), prefs,
            adStateNotifier, headers, connectionInfo, json
        )
    }
    val errorReporter: ErrorReporter by lazy { ErrorReporter(this) }
    /**
     * Private, reached through the functions below; both services take the container and build on
     * its other members.
     */
    private val fullScreenAds: FullScreenAdService by lazy { FullScreenAdService(this) }
    private val bannerAds: BannerAdService by lazy { BannerAdService(this) }

    fun fullScreenAdService(): FullScreenAdService = fullScreenAds

    fun bannerAdService(): BannerAdService = bannerAds

    companion object {
        /**
         * Volatile, so a reset on one thread is seen by readers on other threads.
         */
        @Volatile
        private var current = ServiceRegistry()

        val instance: ServiceRegistry
            get() = current

        /** Starts over with an empty container, as a new process would. */
        @VisibleForTesting
        internal fun reset() {
            // The old container's services, session id and attached Application are not carried
            // over.
            current = ServiceRegistry()
        }
    }
}
