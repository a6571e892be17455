/*
 * The public way to create the SDK: new BelriZaSdkBuilder(context, apiToken), then the SdkBuilder
 * setters, then build. build creates the SDK, makes it the current instance (BelriZa.getInstance),
 * initializes the process-wide state, applies the settings and starts it unless manual start was
 * set. reAttributionTimeFrame and inactivityTimeFrame are in milliseconds.
 */
package io.belriza;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Collects settings in fields and turns them into a running SDK in build. The package-private
 * fields are read by the SDK constructor, which copies the timing values and the tracking id, so
 * changing the builder after build does not affect that SDK.
 */
public class BelriZaSdkBuilder implements SdkBuilder {
    private final Context context;
    private final String apiToken;

    /**
     * When true, build leaves the SDK stopped and the app has to call start itself.
     */
    private boolean manualStart;
    @Nullable private String userId;
    @Nullable String trackingNamespace;
    @Nullable String trackingId;
    @Nullable private String firebaseAppInstanceId;
    private boolean enableFirebaseIntegration;
    private boolean enableIronSourceIntegration;
    /**
     * At most one of these two holds a value: each of the two integration setters clears the
     * other, so the setter called last decides which user id the integration uses.
     */
    @Nullable private UserIdSource ironSourceUserIdSource;
    @Nullable private String ironSourceUserId;
    /**
     * Default wait of 10 seconds before a failed attribution request is tried again.
     */
    long attributionRetryDelaySeconds = 10;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); a re-attribution only sends a
     * deep link received within this window.
     */
    long reAttributionTimeFrame = 24L * 60 * 60 * 1000;
    /**
     * Seven days in milliseconds (604,800,000); a start or resume after a longer gap since the app
     * was last active triggers a new attribution fetch.
     */
    long inactivityTimeFrame = 7L * 24 * 60 * 60 * 1000;
    /**
     * Seconds between detecting such a return and the re-attribution request.
     */
    long reFetchReAttributionDelaySeconds = 5;
    /**
     * When true, the SDK constructor registers a receiver for install referrer broadcasts.
     */
    boolean enableBroadcastReceiver = true;
    Logger logger = new DefaultLogger();
    private boolean installUncaughtExceptionHandler;
    boolean automaticInAppPurchaseTracking;
    /**
     * Its label is passed to the backend client; setPlatformType keeps it from becoming null.
     */
    PlatformType platformType = PlatformType.ANDROID;

    /**
     * @param context any context of the app; the SDK keeps the application context.
     * @param apiToken the API token of the app.
     */
    public BelriZaSdkBuilder(@NonNull Context context, @NonNull String apiToken) {
        // Only stored here; the SDK constructor switches to the application context when one is
        // available.
        this.context = context;
        this.apiToken = apiToken;
    }

    @Override
    public SdkBuilder setManualStart(boolean manualStart) {
        this.manualStart = manualStart;
        return this;
    }

    @NonNull
    @Override
    public BelriZaSdk build() throws InterruptedException {
        // Thread.interrupted also clears the thread's interrupt flag, so an interrupted caller
        // gets the exception and nothing is created.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // Constructing the SDK already reads and writes shared preferences and may register the
        // referrer receiver, even when manual start is set.
        BelriZaSdkImpl sdk = new BelriZaSdkImpl(context, apiToken, this);
        // The new SDK becomes the current instance before the process-wide state is initialized
        // with its application context and logger.
        SdkProvider.setInstance(sdk);
        BelriZa.initialize(sdk.context, logger);
        // The ids were validated in the setters, so these calls pass their checks and queue
        // backend requests on the SDK thread in this order; an integration by user id source
        // further down resolves its id after them.
        if (userId != null) {
            sdk.setUserId(userId);
        }
        if (firebaseAppInstanceId != null) {
            sdk.setFirebaseAppInstanceId(firebaseAppInstanceId);
        }
        if (enableFirebaseIntegration) {
            sdk.integrateWithFirebase();
        }
        // The source-based integration is preferred; with neither a source nor a user id the flag
        // alone does nothing.
        if (enableIronSourceIntegration) {
            if (ironSourceUserIdSource != null) {
                sdk.integrateWithIronSource(ironSourceUserIdSource);
            } else if (ironSourceUserId != null) {
                sdk.integrateWithIronSource(ironSourceUserId);
            }
        }
        if (installUncaughtExceptionHandler) {
            sdk.installUncaughtExceptionHandler();
        }
        // Starting comes last, so a requested crash handler is already in place and start finds
        // the reporter.
        if (!manualStart) {
            sdk.start();
        }
        return sdk;
    }

    @NonNull
    @Override
    public SdkBuilder setUserId(@NonNull String userId) throws InvalidFieldException {
        // Validates now, so a bad id fails at configuration time with InvalidFieldException
        // instead of rejecting a future later.
        BelriZaSdkImpl.validateId("userId", userId);
        this.userId = userId;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setTrackingId(@Nullable String namespace, @NonNull String trackingId) throws InvalidFieldException {
        // The namespace is optional but, when given, must pass the same checks as the tracking id;
        // nothing is stored unless both pass.
        if (namespace != null) {
            BelriZaSdkImpl.validateId("namespace", namespace);
        }
        BelriZaSdkImpl.validateId("trackingId", trackingId);
        this.trackingNamespace = namespace;
        this.trackingId = trackingId;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setFirebaseAppInstanceId(@NonNull String firebaseAppInstanceId) throws InvalidFieldException {
        BelriZaSdkImpl.validateId("firebaseAppInstanceId", firebaseAppInstanceId);
        this.firebaseAppInstanceId = firebaseAppInstanceId;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setEnableFirebaseIntegration(boolean enableFirebaseIntegration) {
        this.enableFirebaseIntegration = enableFirebaseIntegration;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setEnableIronSourceIntegration(boolean enableIronSourceIntegration, @NonNull UserIdSource userIdSource) {
        // Setting a source discards any user id from the deprecated overload.
        this.enableIronSourceIntegration = enableIronSourceIntegration;
        this.ironSourceUserIdSource = userIdSource;
        this.ironSourceUserId = null;
        return this;
    }

    @Deprecated
    @NonNull
    @Override
    public SdkBuilder setEnableIronSourceIntegration(boolean enableIronSourceIntegration, @NonNull String userId) {
        // Setting a plain user id discards any source set before.
        this.enableIronSourceIntegration = enableIronSourceIntegration;
        this.ironSourceUserId = userId;
        this.ironSourceUserIdSource = null;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setAttributionRetryDelaySeconds(long attributionRetryDelaySeconds) {
        this.attributionRetryDelaySeconds = attributionRetryDelaySeconds;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setReAttributionTimeFrame(long reAttributionTimeFrame) {
        this.reAttributionTimeFrame = reAttributionTimeFrame;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setInactivityTimeFrame(long inactivityTimeFrame) {
        this.inactivityTimeFrame = inactivityTimeFrame;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setReFetchReAttributionDelaySeconds(long reFetchReAttributionDelaySeconds) {
        this.reFetchReAttributionDelaySeconds = reFetchReAttributionDelaySeconds;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setEnableBroadcastReceiver(boolean enableBroadcastReceiver) {
        this.enableBroadcastReceiver = enableBroadcastReceiver;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setLogger(@NonNull Logger log) {
        this.logger = log;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setInstallUncaughtExceptionHandler(boolean enable) {
        this.installUncaughtExceptionHandler = enable;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setAutomaticInAppPurchaseTracking(boolean enableAutomaticInAppPurchaseTracking) {
        this.automaticInAppPurchaseTracking = enableAutomaticInAppPurchaseTracking;
        return this;
    }

    @Deprecated
    @NonNull
    @Override
    public SdkBuilder setUrlShortener(@NonNull UrlShortener urlShortener) {
        // not needed anymore
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setPlatformType(PlatformType platformType) {
        // A null platform type falls back to ANDROID, so the SDK constructor can read its label
        // without a null check.
        this.platformType = platformType != null ? platformType : PlatformType.ANDROID;
        return this;
    }
}
