/*
 * The services behind PrivonorWave, looked up in ServiceRegistry.
 */
package io.privonor.wave

/**
 * Each accessor reads ServiceRegistry.instance at call time, so nothing here keeps a service
 * between calls.
 */
object WaveCore {
    fun fullScreenAds(): FullScreenAdService = ServiceRegistry.instance.fullScreenAdService()

    fun bannerAds(): BannerAdService = ServiceRegistry.instance.bannerAdService()

    fun adState(): AdStateNotifier = ServiceRegistry.instance.adStateNotifier

    fun lifecycle(): WaveLifecycle = ServiceRegistry.instance.lifecycle

    fun consent(): PrivacyStore = ServiceRegistry.instance.privacy

    /**
     * userAcquisition, userManager and wrapperManager all return the one registry.users store.
     * User id, acquisition parameters and wrapper data live in a single object.
     */
    fun userAcquisition(): UserStore = ServiceRegistry.instance.users

    fun userManager(): UserStore = ServiceRegistry.instance.users

    fun wrapperManager(): UserStore = ServiceRegistry.instance.users
}
