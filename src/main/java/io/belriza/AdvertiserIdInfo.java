package io.belriza;

import androidx.annotation.Nullable;

/**
 * Access to the advertiser id if available.
 */
public interface AdvertiserIdInfo {
    /**
     * Returns the advertiser id or null, if unavailable or user has disabled access.
     *
     * @return the advertiser id or null.
     */
    @Nullable
    String getAdvertiserId();

    /**
     * Returns whether the user has requested not to use ad tracking.
     *
     * @return true if the user has requested not to use ad tracking.
     */
    boolean isLimitedAdTracking();
}
