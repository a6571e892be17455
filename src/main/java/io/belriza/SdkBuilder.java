/*
 * Collects SDK configuration through chained setters that each return the builder; the settings
 * take effect only when build creates the BelriZaSdk. The setters for the user id, the tracking
 * id and the Firebase app instance id can throw InvalidFieldException when called, so bad
 * identifiers are rejected at the setter. build may block while initialization runs, and throws
 * InterruptedException if that wait is interrupted. If manual start is enabled, the caller must
 * start the returned SDK. The time settings are longs, and only the attribution retry delay and
 * the re-fetch delay are stated in seconds.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A builder to configure and create the {@link BelriZaSdk}.
 * <p>
 * The attributes set on this builder are initialization parameters that are applied
 * when {@link #build} is invoked.
 * </p>
 * <p>
 * To setup an {@code ironSource} integration, use {@link #setEnableIronSourceIntegration}.
 * </p>
 */
public interface SdkBuilder
{
    /**
     * Configures whether the SDK has to be started manually after {@link #build()}.
     *
     * @param manualStart `true` if manual start is configured, `false` if not.
     * @return the builder
     */
    SdkBuilder setManualStart(boolean manualStart);

    /**
     * Creates the SDK with user-provided parameters.
     *
     * @return the created {@link BelriZaSdk}
     * @throws InterruptedException if waiting for the initialization was interrupted.
     * @see #setEnableFirebaseIntegration
     * @see #setEnableIronSourceIntegration
     */
    @NonNull
    BelriZaSdk build() throws InterruptedException;

    /**
     * Sets the user id.
     *
     * @param userId the user id
     * @return the builder
     * @throws InvalidFieldException if invalid parameters are provided
     */
    @NonNull
    SdkBuilder setUserId(@NonNull final String userId) throws InvalidFieldException;

    /**
     * Overrides the default implementation of setting the trackingId.
     *
     * @param namespace the namespace of the tracking id
     * @param trackingId the id that all measurements of this instance should be added to
     * @return the builder
     * @throws InvalidFieldException if invalid parameters are provided
     */
    @NonNull
    SdkBuilder setTrackingId(@Nullable final String namespace, @NonNull final String trackingId) throws InvalidFieldException;

    /**
     * Sets the Firebase app instance id.
     *
     * @param firebaseAppInstanceId the Firebase app instance id
     * @return the builder
     * @throws InvalidFieldException if invalid parameters are provided
     */
    @NonNull
    SdkBuilder setFirebaseAppInstanceId(@NonNull final String firebaseAppInstanceId) throws InvalidFieldException;

    /**
     * Indicates whether the build() method invocation should enable the firebase integration.
     *
     * @param enableFirebaseIntegration defines whether the firebase integration should be enabled.
     * @return the builder
     */
    @NonNull
    SdkBuilder setEnableFirebaseIntegration(boolean enableFirebaseIntegration);

    /**
     * Indicates whether the build() method invocation should enable the iron source integration.
     *
     * @param enableIronSourceIntegration defines whether the iron source integration should be enabled.
     * @param userIdSource                the source of the iron source user id.
     * @return the builder
     */
    @NonNull
    SdkBuilder setEnableIronSourceIntegration(boolean enableIronSourceIntegration, @NonNull final UserIdSource userIdSource);

    /**
     * Indicates whether the build() method invocation should enable the iron source integration.
     *
     * @param enableIronSourceIntegration defines whether the iron source integration should be enabled.
     * @param userId the user id used for the iron source integration.
     * @return the builder
     * @deprecated Use {@link #setEnableIronSourceIntegration(boolean, UserIdSource)} instead.
     */
    @Deprecated
    @NonNull
    SdkBuilder setEnableIronSourceIntegration(boolean enableIronSourceIntegration, @NonNull final String userId);

    /**
     * Sets the delay between attribution retries in seconds.
     *
     * @param attributionRetryDelaySeconds the delay in seconds
     * @return builder
     */
    @NonNull
    SdkBuilder setAttributionRetryDelaySeconds(final long attributionRetryDelaySeconds);

    /**
     * Override the parameter for specifying the re-attribution time frame.
     *
     * @param reAttributionTimeFrame the re-attribution time frame
     * @return builder
     */
    @NonNull
    SdkBuilder setReAttributionTimeFrame(final long reAttributionTimeFrame);

    /**
     * Override the parameter for specifying the time frame after which the user counts as inactive.
     *
     * @param inactivityTimeFrame the inactivity time frame
     * @return builder
     */
    @NonNull
    SdkBuilder setInactivityTimeFrame(final long inactivityTimeFrame);

    /**
     * Override the parameter for specifying the time to wait before re-fetching a re-attribution.
     *
     * @param reFetchReAttributionDelaySeconds the time in seconds to wait before re-fetching a re-attribution.
     * @return builder
     */
    @NonNull
    SdkBuilder setReFetchReAttributionDelaySeconds(final long reFetchReAttributionDelaySeconds);

    /**
     * Override the parameter for specifying whether the SDK should enable its broadcast receiver.
     *
     * @param enableBroadcastReceiver {@code false} if the broadcast receiver should not be enabled.
     * @return builder
     */
    @NonNull
    SdkBuilder setEnableBroadcastReceiver(boolean enableBroadcastReceiver);

    /**
     * Override the parameter for specifying the log.
     *
     * @param log the logger to use
     * @return builder
     */
    @NonNull
    SdkBuilder setLogger(@NonNull final Logger log);

    /**
     * Sets whether the SDK should install an uncaught exception handler.
     *
     * @param enable installs an uncaught exception handler if {@code true}.
     * @return builder
     */
    @NonNull
    SdkBuilder setInstallUncaughtExceptionHandler(final boolean enable);

    /**
     * Enables the auto tracking of in app purchase events with currency and price.
     *
     * @param enableAutomaticInAppPurchaseTracking defines whether to enable the automatic in app tracking
     * @return builder
     */
    @NonNull
    SdkBuilder setAutomaticInAppPurchaseTracking(boolean enableAutomaticInAppPurchaseTracking);

    /**
     * Override the parameter for specifying the url shortener used.
     *
     * @deprecated The url shortener is not needed anymore.
     */
    @Deprecated
    @NonNull
    SdkBuilder setUrlShortener(@NonNull UrlShortener urlShortener);

    /**
     * Selects the PlatformType; unlike the other object setters, the parameter has no NonNull
     * annotation. Each constant's label, such as "ReactNative; Android", names the framework
     * together with the operating system.
     */
    @NonNull
    SdkBuilder setPlatformType(PlatformType platformType);
}
