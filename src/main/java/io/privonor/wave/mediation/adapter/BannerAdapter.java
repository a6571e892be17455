/*
 * Base for adapters that load and release banner ads from one network. The type is fixed to
 * BANNER. Each subclass supplies loadAd, which reports results through the given banner listener,
 * and destroy, which is keyed by ad unit id.
 */
package io.privonor.wave.mediation.adapter;

import android.app.Activity;

import io.privonor.wave.ad.AdType;
import io.privonor.wave.mediation.MediationAdLoadConfiguration;
import io.privonor.wave.mediation.MediationAdLoadListener;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter object used to manage banner ad from a network.
 */
public abstract class BannerAdapter extends Adapter {
    /**
     * Set once to BANNER and returned by getType, which is final, so no subclass can report
     * another type.
     */
    @NotNull
    private final AdType type = AdType.BANNER;

    /**
     * Banner Adapter type.
     * Use this to get the AdType that uses this adapter.
     *
     */
    @Override
    public final @NotNull AdType getType() {
        return this.type;
    }
    
    /**
     * Load an Ad from the network
     *
     * @param adUnitId            the ad unit to load
     * @param adLoadConfiguration relevant ad event configuration
     * @param contextActivity     current context activity
     * @param listener            callback to handle each ad subevent
     */
    public abstract void loadAd(@NotNull String adUnitId, @NotNull MediationAdLoadConfiguration.Banner adLoadConfiguration, @NotNull Activity contextActivity, @NotNull MediationAdLoadListener.Banner listener);
    
    /**
     * Takes the same kind of ad unit id that loadAd receives.
     */
    public abstract void destroy(@NotNull String adUnitId);
}
