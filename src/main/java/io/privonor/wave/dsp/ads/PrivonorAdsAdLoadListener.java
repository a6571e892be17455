package io.privonor.wave.dsp.ads;

import org.jetbrains.annotations.NotNull;

/**
 * Base listener interface for listening to ad load events from Wave
 */
public interface PrivonorAdsAdLoadListener {
    /**
     * Called when the ad fails to load.
     * <p>
     * You can retrieve the reason for error through `error`
     */
    void onAdLoadFailed(@NotNull PrivonorAdsAdLoadFailureException error);

}
