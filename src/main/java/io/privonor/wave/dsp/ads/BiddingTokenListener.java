/*
 * Receives the bid token PrivonorAds.getBidToken makes (an empty string when there is none).
 */
package io.privonor.wave.dsp.ads;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for PrivonorAds.getBidToken
 */
public interface BiddingTokenListener {
    /**
     * Called with the bid token; an empty string means no token is available.
     */
    void onTokenReady(@NotNull String token);
}
