/*
 * Outcome callbacks of PrivonorAds.initialize, called on the main thread.
 */
package io.privonor.wave.dsp.ads;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for the outcome of PrivonorAds.initialize
 */
public interface PrivonorAdsInitializationListener {
    /**
     * Called when the SDK is ready to load ads.
     */
    void onInitializationSucceeded();

    /**
     * Called when the SDK could not be initialized.
     */
    void onInitializationFailed(@NotNull PrivonorAdsException error);
}
