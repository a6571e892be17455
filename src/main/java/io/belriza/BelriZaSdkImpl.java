/*
 * The SDK: keeps the install's ids in shared preferences, talks to the analytics backend on one
 * background thread, publishes events and ad impressions, fetches and caches the attribution
 * (retried after the retry delay, fetched again when the user returns after the inactivity time
 * frame), handles deep links and retargeting parameters, and owns the IntegrationManager, the
 * crash reporter (fed with breadcrumbs of resumed activities and published events) and the
 * automatic purchase tracking.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.belriza.async.ResolvedFuture;
import io.belriza.internal.BreadCrumb;
import io.belriza.internal.CrashFormatter;
import io.belriza.model.AppVersion;

/**
 * Backend requests run on one daemon executor thread, so queued tasks execute one at a time in
 * submission order; state also touched from caller threads is kept in volatile or atomic fields or
 * read through synchronized accessors.
 */
class BelriZaSdkImpl extends BaseBelriZaSdk {
    static final String SDK_VERSION = "1.7.0";
    static final String PREFS_NAME = "belriza-sdk";
    static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";

    private static final String KEY_INSTALL_INSTANCE_ID = "install_instance_id";
    private static final String KEY_APP_VERSION_NAME = "app_version_name";
    private static final String KEY_APP_VERSION_CODE = "app_version_code";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_FIREBASE_ID = "firebase_app_instance_id";
    private static final String KEY_ATTRIBUTION = "attribution";
    private static final String KEY_LAST_ACTIVE = "last_active";
    private static final String KEY_DEEP_LINK = "deep_link";
    private static final String KEY_DEEP_LINK_TIME = "deep_link_time";
    private static final String KEY_REFERRER = "referrer";

    private final BackendClient backend;
    private final SharedPreferences prefs;
    /**
     * A single daemon thread: tasks run strictly one after another, and the thread does not keep
     * the process alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "belriza-sdk");
        t.setDaemon(true);
        return t;
    });
    private final IntegrationManager integrations;
    private final PurchaseTracker purchaseTracker;
    /**
     * running is set by start and cleared by stop, and is also handed to the crash reporter.
     * attributionInFlight admits one attribution request at a time; a call made while one is
     * pending is dropped, not queued.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean attributionInFlight = new AtomicBoolean(false);
    /**
     * Set by shutdown and never cleared; start and schedule check it, so nothing new begins
     * afterwards.
     */
    private volatile boolean shutDown;

    private final long attributionRetryDelaySeconds;
    private final long reAttributionTimeFrame;
    private final long inactivityTimeFrame;
    private final long reFetchReAttributionDelaySeconds;
    @Nullable private final String trackingNamespace;
    @Nullable private final String trackingId;
    /**
     * Volatile, so a change made through setAutomaticInAppPurchaseTracking on any thread is seen
     * by start.
     */
    private volatile boolean automaticInAppPurchaseTracking;

    /**
     * Copy-on-write lists let listeners be added or removed while another thread iterates them for
     * a notification.
     */
    private final List<AttributionListener> attributionListeners = new CopyOnWriteArrayList<>();
    private final List<DeepLinkListener> deepLinkListeners = new CopyOnWriteArrayList<>();
    private final List<PreliminaryRetargetingParametersListener> preliminaryListeners = new CopyOnWriteArrayList<>();
    private final List<RetargetingParametersListener> retargetingListeners = new CopyOnWriteArrayList<>();
    private final List<Application.ActivityLifecycleCallbacks> activityTrackers = new CopyOnWriteArrayList<>();

    /**
     * Replaced rather than re-resolved once settled: anonymize installs a fresh pending promise,
     * and a later result on a settled one swaps in a resolved future, so a future obtained earlier
     * keeps the earlier result.
     */
    private volatile AsyncPromise<Attribution> attribution = new AsyncPromise<>();
    private volatile AsyncPromise<RetargetingParameters> retargetingParameters = new AsyncPromise<>();
    @Nullable private volatile PreliminaryRetargetingParameters preliminaryRetargetingParameters;

    /**
     * Guarded by this object's monitor, because anonymize replaces it on the SDK thread.
     */
    private String installInstanceId;
    /**
     * Read once in the constructor from the values persisted on the first run, so app updates do
     * not change it.
     */
    private final AppVersion appVersionAtInstall;

    /**
     * Created lazily by installUncaughtExceptionHandler and null until then, so uses go through
     * crashReporter() and check for null.
     */
    private JtCrashReporter crashReporter;
    private boolean uncaughtExceptionHandlerInstalled;
    @Nullable private BroadcastReceiver referrerReceiver;

    /**
     * Marks the end of a session when the app's activities pause, and checks for a return after
     * inactivity when one resumes.
     */
    private final Application.ActivityLifecycleCallbacks sessionTracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
        @Override public void onActivityStarted(@NonNull Activity activity) {}
        // Each resume leaves a breadcrumb for crash reports and may detect a return after
        // inactivity.
        @Override public void onActivityResumed(@NonNull Activity activity) {
            addBreadCrumb("activity", activity.getClass().getName() + " resumed");
            checkReturn();
        }
        // Pausing records the last-active time that the next resume compares against.
        @Override public void onActivityPaused(@NonNull Activity activity) { markActive(); }
        @Override public void onActivityStopped(@NonNull Activity activity) {}
        @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
        @Override public void onActivityDestroyed(@NonNull Activity activity) {}
    };

    BelriZaSdkImpl(@NonNull Context context, @NonNull String apiToken, @NonNull BelriZaSdkBuilder settings) {
        // The application context is kept when available rather than an activity; start and
        // addActivityTracker need it to be an Application to register lifecycle callbacks.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, settings.logger);
        // Every request goes through this client, together with the API token, the SDK version and
        // the platform label.
        this.backend = new BackendClient(BackendClient.baseUrl(this.context), apiToken, SDK_VERSION, settings.platformType.label);
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.attributionRetryDelaySeconds = settings.attributionRetryDelaySeconds;
        this.reAttributionTimeFrame = settings.reAttributionTimeFrame;
        this.inactivityTimeFrame = settings.inactivityTimeFrame;
        this.reFetchReAttributionDelaySeconds = settings.reFetchReAttributionDelaySeconds;
        this.trackingNamespace = settings.trackingNamespace;
        this.trackingId = settings.trackingId;
        this.automaticInAppPurchaseTracking = settings.automaticInAppPurchaseTracking;

        // The install instance id is created once, on the first run, and is reused from
        // preferences until anonymize replaces it.
        String id = prefs.getString(KEY_INSTALL_INSTANCE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_INSTANCE_ID, id).apply();
        }
        installInstanceId = id;
        // Only the first run records the app version, so later runs read back the version the app
        // had when the SDK first ran.
        if (!prefs.contains(KEY_APP_VERSION_NAME)) {
            AppVersion current = currentAppVersion();
            prefs.edit().putString(KEY_APP_VERSION_NAME, current.getName()).putLong(KEY_APP_VERSION_CODE, current.getCode()).apply();
        }
        appVersionAtInstall = new AppVersion(prefs.getString(KEY_APP_VERSION_NAME, ""), prefs.getLong(KEY_APP_VERSION_CODE, 0));
        // A cached attribution settles the promise at once: getAttribution completes without a
        // request, and start skips the first attribution fetch.
        Attribution cached = cachedAttribution();
        if (cached != null) {
            attribution.resolve(cached);
        }

        integrations = new IntegrationManager(this);
        purchaseTracker = new PurchaseTracker(this);
        // Registered in the constructor, so the receiver exists even before start; shutdown
        // unregisters it.
        if (settings.enableBroadcastReceiver) {
            registerReferrerReceiver();
        }
    }

    private AppVersion currentAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From Android P on, the version code is a long; older releases only offer the int
            // versionCode.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return new AppVersion(info.versionName != null ? info.versionName : "", code);
        } catch (Exception e) {
            logger.warn("Failed to read the app version: " + e);
            return new AppVersion("", 0);
        }
    }

    // ---------------------------------------------------------------------------------------
    // background work

    /**
     * Runs the task on the SDK thread and settles the returned future with its result.
     */
    private <T> AsyncFuture<T> submit(Callable<T> task) {
        // The returned promise settles with the task's value or with whatever it threw; when the
        // executor no longer accepts work after shutdown, it is rejected with an
        // IllegalStateException.
        AsyncPromise<T> promise = new AsyncPromise<>();
        try {
            executor.execute(() -> {
                try {
                    promise.resolve(task.call());
                } catch (Throwable e) {
                    promise.reject(e);
                }
            });
        } catch (RejectedExecutionException e) {
            promise.reject(new IllegalStateException("The SDK has been shut down", e));
        }
        return promise;
    }

    private void schedule(Runnable task, long delay, TimeUnit unit) {
        // After shutdown, delayed work such as attribution retries is silently dropped.
        if (shutDown) {
            return;
        }
        try {
            // A shutdown between the check above and this call makes the executor reject the task,
            // which is ignored for the same reason.
            executor.schedule(task, delay, unit);
        } catch (RejectedExecutionException e) {
            // shut down meanwhile
        }
    }

    /**
     * Synchronized because installUncaughtExceptionHandler may create the reporter on another
     * thread.
     */
    private synchronized JtCrashReporter crashReporter() {
        return crashReporter;
    }

    private synchronized String installId() {
        return installInstanceId;
    }

    /**
     * A request body carrying the install instance id.
     */
    private JSONObject body() throws Exception {
        // JSONObject.put declares JSONException, hence the throws clause; backend requests start
        // from this body, so each one identifies the install.
        return new JSONObject().put("install_instance_id", installId());
    }

    private static Object orNull(@Nullable Object value) {
        // JSONObject drops a key whose value is null, so null is mapped to JSONObject.NULL to send
        // the key with an explicit JSON null.
        return value != null ? value : JSONObject.NULL;
    }

    // ---------------------------------------------------------------------------------------
    // lifecycle

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void start() {
        // getAndSet turns a second start into a no-op, and an SDK that has been shut down cannot
        // be started again.
        if (shutDown || running.getAndSet(true)) {
            return;
        }
        BelriZa.ensureActivityCallbacks(context, this);
        // Session tracking needs an Application context; without one, resumes and pauses are not
        // seen.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(sessionTracker);
        }
        BelriZa.reportAppStart();
        // A reporter installed before start only begins tracking here, and then sends the crashes
        // stored by earlier runs.
        JtCrashReporter reporter = crashReporter();
        if (reporter != null) {
            reporter.startedTracking();
            reporter.reportPreviousCrashes();
        }
        // An integration failure is logged and does not stop start.
        try {
            integrations.integratePrivonor();
        } catch (Throwable e) {
            logger.error("Failed to integrate with Privonor", e);
        }
        if (automaticInAppPurchaseTracking) {
            purchaseTracker.connect();
        }
        // Checks for a return after inactivity before the first attribution request;
        // requestAttribution(false) returns at once when the attribution is already settled, for
        // example from the cache.
        checkReturn();
        requestAttribution(false);
        logger.info("BelriZa SDK started", new SimpleLoggerFieldsBuilder().with("version", SDK_VERSION));
    }

    @Override
    public void stop() {
        // Stopping a stopped SDK does nothing.
        if (!running.getAndSet(false)) {
            return;
        }
        JtCrashReporter reporter = crashReporter();
        if (reporter != null) {
            reporter.stoppedTracking();
        }
        purchaseTracker.disconnect();
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(sessionTracker);
        }
        // Records the stop time, so the next start measures inactivity from it.
        markActive();
        logger.info("BelriZa SDK stopped");
    }

    @Override
    public void shutdown() {
        // stop runs first, so tracking ends and the last-active time is saved; only then is
        // shutDown set, which makes schedule ignore new work and the crash handler only pass
        // crashes on.
        stop();
        shutDown = true;
        integrations.close();
        JtCrashReporter reporter = crashReporter();
        if (reporter != null) {
            reporter.close();
        }
        if (context instanceof Application) {
            // Unregisters each tracker added through addActivityTracker, then forgets them.
            for (Application.ActivityLifecycleCallbacks tracker : activityTrackers) {
                ((Application) context).unregisterActivityLifecycleCallbacks(tracker);
            }
        }
        activityTrackers.clear();
        if (referrerReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored.
                context.unregisterReceiver(referrerReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            referrerReceiver = null;
        }
        SdkProvider.clearInstance(this);
        // Executor shutdown comes last: tasks already queued may still run, but new submissions
        // are rejected, and submit turns that into a failed future.
        executor.shutdown();
    }

    @Override
    void onAppStart(BelriZa.AppStartInfo appStartInfo) {
        // The duration is sent both as the value of a jt_app_start event in milliseconds and as a
        // logger metric.
        AppEvent event = new AppEvent("jt_app_start");
        event.setValue(appStartInfo.getDurationMillis(), Unit.MILLISECONDS);
        publishEvent(event);
        logger.publishMetric(new Metric("app_start", MetricUnit.MILLISECONDS), appStartInfo.getDurationMillis());
    }

    @Override
    boolean addActivityTracker(@NonNull Application.ActivityLifecycleCallbacks tracker) {
        // Trackers can only be registered on an Application; each tracker is also recorded, so
        // shutdown can unregister it.
        if (!(context instanceof Application)) {
            logger.warn("Activity tracking needs an Application context");
            return false;
        }
        activityTrackers.add(tracker);
        ((Application) context).registerActivityLifecycleCallbacks(tracker);
        return true;
    }

    @Override
    public void setAutomaticInAppPurchaseTracking(boolean automaticInAppPurchaseTracking) {
        this.automaticInAppPurchaseTracking = automaticInAppPurchaseTracking;
        // Enabling while stopped only stores the flag, and start connects later; disabling
        // disconnects at once, whether running or not.
        if (automaticInAppPurchaseTracking && running.get()) {
            purchaseTracker.connect();
        } else if (!automaticInAppPurchaseTracking) {
            purchaseTracker.disconnect();
        }
    }

    // ---------------------------------------------------------------------------------------
    // ids and versions

    @NonNull
    @Override
    public Version getSdkVersion() {
        return new VersionImpl(SDK_VERSION);
    }

    @Override
    public AsyncFuture<Boolean> anonymize() {
        // The backend call comes first: if it throws, the future is rejected and the id and stored
        // data stay as they were. Otherwise a new install id replaces the old one, the stored user
        // id, the other id, the attribution, the deep link and the referrer are removed, and the
        // attribution is fetched again if the SDK is running.
        return submit(() -> {
            backend.post("/v1/anonymize", body());
            synchronized (this) {
                installInstanceId = UUID.randomUUID().toString();
            }
            prefs.edit()
                .putString(KEY_INSTALL_INSTANCE_ID, installId())
                .remove(KEY_USER_ID)
                .remove(KEY_FIREBASE_ID)
                .remove(KEY_ATTRIBUTION)
                .remove(KEY_DEEP_LINK)
                .remove(KEY_DEEP_LINK_TIME)
                .remove(KEY_REFERRER)
                .apply();
            // Callers that read getAttribution from now on wait for the attribution of the new id.
            attribution = new AsyncPromise<>();
            if (running.get()) {
                // The request is queued behind this task on the SDK thread, and is dropped if
                // another attribution request is still in flight.
                requestAttribution(false);
            }
            return true;
        });
    }

    @NonNull
    @Override
    public AsyncFuture<String> getInstallInstanceId() {
        // Read on the SDK thread, so the id reflects any anonymize queued before this call.
        return submit(this::installId);
    }

    @NonNull
    @Override
    public AsyncFuture<AdvertiserIdInfo> getAdvertiserIdInfo() {
        return submit(() -> AdvertiserIdInfoImpl.read(context));
    }

    @NonNull
    @Override
    public AsyncFuture<AppVersion> getAppVersionAtInstall() {
        // Known at construction, so the future is already resolved.
        return new ResolvedFuture<>(appVersionAtInstall);
    }

    /**
     * Rejects a null, blank or over-long identifier.
     */
    static void validateId(String field, @Nullable String id) throws InvalidFieldException {
        // trim() makes whitespace-only values count as empty, so "  " is rejected; any non-blank
        // value of up to 256 characters passes, and 257 characters fail.
        if (id == null || id.trim().isEmpty()) {
            throw new InvalidFieldException(field, id, "The value must not be empty.");
        }
        if (id.length() > 256) {
            throw new InvalidFieldException(field, id, "The value must not be longer than 256 characters.");
        }
    }

    @NonNull
    @Override
    public AsyncFuture<Boolean> setUserId(@NonNull String internalUserId) {
        return submit(() -> {
            // Validating inside the task reports a bad id as a rejected future instead of a thrown
            // exception; the id is stored only after the backend accepted it.
            validateId("userId", internalUserId);
            backend.post("/v1/user-id", body().put("user_id", internalUserId));
            prefs.edit().putString(KEY_USER_ID, internalUserId).apply();
            return true;
        });
    }

    @Deprecated
    @NonNull
    @Override
    public AsyncFuture<String> getBelrizaUserId() {
        // Settles only when the attribution does, with the user id it carries.
        return map(getAttribution(), Attribution::getBelrizaUserId);
    }

    @NonNull
    @Override
    public AsyncFuture<Boolean> setFirebaseAppInstanceId(@NonNull String firebaseInstanceId) {
        return submit(() -> {
            validateId("firebaseAppInstanceId", firebaseInstanceId);
            backend.post("/v1/firebase-id", body().put("firebase_app_instance_id", firebaseInstanceId));
            prefs.edit().putString(KEY_FIREBASE_ID, firebaseInstanceId).apply();
            return true;
        });
    }

    // ---------------------------------------------------------------------------------------
    // events

    /**
     * Hands a trail entry to the crash reporter, which keeps it while tracking.
     */
    private void addBreadCrumb(String category, String message) {
        JtCrashReporter reporter = crashReporter();
        if (reporter != null) {
            reporter.addBreadCrumb(new BreadCrumb(category, message));
        }
    }

    @NonNull
    @Override
    public AsyncFuture<Void> publishEvent(@NonNull AppEvent event) {
        // The breadcrumb is added on the calling thread right away, even if the event is rejected
        // later.
        addBreadCrumb("event", event.getName());
        return submit(() -> {
            Double value = event.getValue();
            // NaN and infinite values reject the future with InvalidFieldException before anything
            // is sent; a null value is allowed and is simply omitted.
            if (value != null && !Double.isFinite(value)) {
                throw new InvalidFieldException("value", value);
            }
            JSONObject json = new JSONObject().put("name", event.getName());
            JSONObject dimensions = new JSONObject();
            for (Map.Entry<String, String> dimension : event.getDimensions().entrySet()) {
                dimensions.put(dimension.getKey(), dimension.getValue());
            }
            json.put("dimensions", dimensions);
            if (value != null) {
                // The unit is sent only together with a value; String.valueOf turns a null unit
                // into the text "null".
                json.put("value", value.doubleValue()).put("unit", String.valueOf(event.getUnit()));
            }
            Money money = event.getMoney();
            if (money != null) {
                // A revenue that fails validation rejects the future, and nothing is posted.
                money.validate();
                json.put("money", new JSONObject().put("value", money.getValue()).put("currency", money.getCurrency()));
            }
            // The timestamp is taken when the task runs on the SDK thread, not when publishEvent
            // was called.
            json.put("timestamp", System.currentTimeMillis());
            // The user id stored by setUserId is attached, or a JSON null before one is set or
            // after anonymize.
            JSONObject request = body()
                .put("user_id", orNull(prefs.getString(KEY_USER_ID, null)))
                .put("event", json);
            // The tracking id from the builder goes with each event when it is set; its namespace
            // may be null.
            if (trackingId != null) {
                request.put("tracking_id", new JSONObject().put("namespace", orNull(trackingNamespace)).put("id", trackingId));
            }
            backend.post("/v1/events", request);
            return null;
        });
    }

    // ---------------------------------------------------------------------------------------
    // attribution

    @Nullable
    private Attribution cachedAttribution() {
        String json = prefs.getString(KEY_ATTRIBUTION, null);
        // No cached value means the install has not been attributed yet.
        if (json == null) {
            return null;
        }
        try {
            return AttributionImpl.fromJson(new JSONObject(json));
        } catch (Exception e) {
            logger.warn("Dropped an unreadable cached attribution");
            return null;
        }
    }

    /**
     * Asks the backend for the attribution, sending the install referrer and the deep link that
     * brought the user. A re-attribution only sends a deep link received within the
     * re-attribution time frame. A failure other than an invalid API token is retried after the
     * retry delay.
     */
    private void requestAttribution(boolean reattribution) {
        // A first attribution is asked for only while the promise is unsettled; re-attributions go
        // ahead regardless.
        if (!reattribution && attribution.isDone()) {
            return;
        }
        // compareAndSet lets one request run at a time; a caller that loses returns without
        // queuing, and the running request's retries keep its own reattribution flag.
        if (!attributionInFlight.compareAndSet(false, true)) {
            return;
        }
        Runnable task = () -> {
            // The promise is captured now, so an invalid-token failure rejects the promise that
            // was current when the request started, even if anonymize has replaced it in the
            // meantime.
            AsyncPromise<Attribution> target = attribution;
            try {
                JSONObject request = body()
                    .put("reattribution", reattribution)
                    .put("referrer", orNull(prefs.getString(KEY_REFERRER, null)))
                    .put("app_version", new JSONObject().put("name", appVersionAtInstall.getName()).put("code", appVersionAtInstall.getCode()));
                // link keeps the stored value for the comparison after the response, while
                // deepLink is what gets sent.
                String link = prefs.getString(KEY_DEEP_LINK, null);
                String deepLink = link;
                long deepLinkTime = prefs.getLong(KEY_DEEP_LINK_TIME, 0);
                // With the default one-day frame, a link stored 30 hours ago is left out of a
                // re-attribution (30 h > 24 h), while one stored 2 hours ago is sent; a first
                // attribution always sends the stored link.
                if (reattribution && System.currentTimeMillis() - deepLinkTime > reAttributionTimeFrame) {
                    deepLink = null;
                }
                request.put("deep_link", orNull(deepLink));
                Attribution result = AttributionImpl.fromJson(backend.post("/v1/attribution", request));
                // Uses the same monitor as the block in onNewIntent that stores a link and reads
                // whether the install is attributed, so a new link either lands before this check
                // and triggers a new first request, or sees the settled attribution and is handled
                // as a re-attribution.
                synchronized (this) {
                    // Cleared before the possible re-request below, which the in-flight guard
                    // would otherwise refuse.
                    attributionInFlight.set(false);
                    // a deep link that came while the first attribution was asked for goes into it
                    if (!reattribution && !Objects.equals(link, prefs.getString(KEY_DEEP_LINK, null))) {
                        // The response is discarded and the request is repeated with the new link;
                        // the promise is still unsettled, so the call passes the first check.
                        requestAttribution(false);
                        return;
                    }
                    onAttribution(result);
                }
            } catch (Throwable e) {
                // Cleared here too, so the retry or a later call can start a new request.
                attributionInFlight.set(false);
                AttributionException failure = new AttributionException(e);
                // An invalid API token is final: the promise is rejected and nothing is retried.
                // Any other failure, such as a network error, is retried after the retry delay (10
                // seconds by default) until the SDK is shut down.
                if (failure.wasApiTokenInvalid()) {
                    logger.error(failure.getMessage(), e);
                    target.reject(failure);
                } else {
                    logger.warn("Attribution request failed, retrying in " + attributionRetryDelaySeconds + " s: " + e);
                    schedule(() -> requestAttribution(reattribution), attributionRetryDelaySeconds, TimeUnit.SECONDS);
                }
            }
        };
        try {
            // Always queued, even when called on the SDK thread, where it runs behind the current
            // task.
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // After shutdown the executor refuses the task, and the flag is reset so the guard is
            // not left set.
            attributionInFlight.set(false);
        }
    }

    private void onAttribution(Attribution result) {
        // Persists the result first, so the next run can settle getAttribution from the cache.
        prefs.edit().putString(KEY_ATTRIBUTION, ((AttributionImpl) result).toJson().toString()).apply();
        AsyncPromise<Attribution> current = attribution;
        // A settled promise cannot be resolved again, so a later result replaces it with a new
        // resolved future; the first result resolves the pending promise and wakes its waiters.
        if (current.isDone()) {
            attribution = new ResolvedFuture<>(result);
        } else {
            current.resolve(result);
        }
        // Listeners run on the thread that produced the result, after the promise has been
        // updated.
        for (AttributionListener listener : attributionListeners) {
            listener.onAttributionReceived(result);
        }
    }

    private void markActive() {
        prefs.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply();
    }

    /**
     * A start or resume after more than the inactivity time frame since the app was last active
     * counts as a return: the attribution is fetched again after the re-fetch delay.
     */
    private void checkReturn() {
        long now = System.currentTimeMillis();
        long lastActive = prefs.getLong(KEY_LAST_ACTIVE, 0);
        // A lastActive of 0 means no activity has been recorded, so a first run never counts as a
        // return; a return also needs a settled attribution, since otherwise the first request is
        // still due. With the default 7 days, last activity 8 days ago triggers a re-attribution 5
        // seconds later.
        if (lastActive > 0 && now - lastActive > inactivityTimeFrame && attribution.isDone()) {
            logger.debug("Return after inactivity, fetching the attribution again");
            schedule(() -> requestAttribution(true), reFetchReAttributionDelaySeconds, TimeUnit.SECONDS);
        }
        // Updated on each check, so every start or resume restarts the inactivity window.
        markActive();
    }

    @NonNull
    @Override
    public Subscription registerAttributionListener(@NonNull AttributionListener attributionListener) {
        attributionListeners.add(attributionListener);
        AsyncPromise<Attribution> current = attribution;
        // A listener added after the attribution is settled gets the current result on the SDK
        // thread, and only if it has not unsubscribed by then; a listener added earlier is called
        // by onAttribution.
        if (current.isDone()) {
            current.registerCallback((result, error) -> {
                if (result != null) {
                    executor.execute(() -> {
                        if (attributionListeners.contains(attributionListener)) {
                            attributionListener.onAttributionReceived(result);
                        }
                    });
                }
            });
        }
        // The returned subscription removes the listener; removing it twice has no further effect.
        return () -> attributionListeners.remove(attributionListener);
    }

    @NonNull
    @Override
    public AsyncFuture<Attribution> getAttribution() {
        // Returns the promise that is current at the time of the call; a later replacement is not
        // reflected in it.
        return attribution;
    }

    @NonNull
    @Override
    public AsyncFuture<Integer> getTestGroupId() {
        // optInt yields 0 when the attribution JSON has no test_group.
        return map(getAttribution(), result -> ((AttributionImpl) result).toJson().optInt("test_group"));
    }

    /**
     * Like a function, but allowed to throw, so a failed mapping rejects the mapped future.
     */
    private interface Mapping<A, B> {
        B apply(A a) throws Exception;
    }

    private static <A, B> AsyncFuture<B> map(AsyncFuture<A> source, Mapping<A, B> mapping) {
        AsyncPromise<B> promise = new AsyncPromise<>();
        // An error of the source passes through unchanged; otherwise the mapped value, or the
        // exception the mapping threw, settles the new future.
        source.registerCallback((result, error) -> {
            if (error != null) {
                promise.reject(error);
                return;
            }
            try {
                promise.resolve(mapping.apply(result));
            } catch (Throwable e) {
                promise.reject(e);
            }
        });
        return promise;
    }

    private void registerReferrerReceiver() {
        referrerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The referrer extra is stored for the next attribution request; a broadcast
                // without it changes nothing.
                String referrer = intent.getStringExtra("referrer");
                if (referrer != null) {
                    prefs.edit().putString(KEY_REFERRER, referrer).apply();
                }
            }
        };
        IntentFilter filter = new IntentFilter(INSTALL_REFERRER_ACTION);
        // From Android 13 (API 33) on, a receiver must state whether other apps may send to it; it
        // is exported so that broadcasts from another app can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(referrerReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(referrerReceiver, filter);
        }
    }

    // ---------------------------------------------------------------------------------------
    // deep links and retargeting

    @NonNull
    @Override
    public Subscription registerDeepLinkListener(@NonNull DeepLinkListener listener) {
        deepLinkListeners.add(listener);
        return () -> deepLinkListeners.remove(listener);
    }

    /**
     * A deep link goes to the deep-link listeners and is kept for the attribution requests. When
     * it carries query parameters they become the preliminary retargeting parameters, which are
     * validated with the backend; valid ones become the retargeting parameters and re-attribute
     * an install that is attributed already. An install not attributed yet gets the link in its
     * first attribution request.
     */
    @Override
    public void onNewIntent(@Nullable Intent intent) {
        // A missing intent, or an intent without data, is not a deep link and is ignored.
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null) {
            return;
        }
        boolean attributed;
        // Stores the link with its time and reads the attribution state under the monitor shared
        // with the response handling in requestAttribution.
        synchronized (this) {
            prefs.edit().putString(KEY_DEEP_LINK, uri.toString()).putLong(KEY_DEEP_LINK_TIME, System.currentTimeMillis()).apply();
            attributed = attribution.isDone();
        }
        // Links without query parameters only reach the deep-link listeners.
        Map<String, String> parameters = RetargetingParametersImpl.queryParameters(uri);
        PreliminaryRetargetingParametersImpl preliminary = parameters.isEmpty() ? null : new PreliminaryRetargetingParametersImpl(uri, parameters, this);
        // Listener calls and validation start on the SDK thread, so links are handled one at a
        // time, in order of arrival.
        executor.execute(() -> {
            for (DeepLinkListener listener : deepLinkListeners) {
                listener.onDeepLinkReceived(uri);
            }
            if (preliminary == null) {
                return;
            }
            // Becomes the latest preliminary parameters before the listeners hear of it.
            preliminaryRetargetingParameters = preliminary;
            for (PreliminaryRetargetingParametersListener listener : preliminaryListeners) {
                listener.onPreliminaryRetargetingParametersReceived(preliminary);
            }
            preliminary.validate().registerCallback((result, error) -> {
                if (error != null) {
                    logger.warn("Retargeting validation failed: " + error);
                } else if (result.isValid() && result.validParameters() != null) {
                    // attributed was read when the link arrived: an install attributed by then
                    // takes the attribution from the validation answer, while one not yet
                    // attributed already sent the link in its first request.
                    if (attributed) {
                        onAttribution(result.getAttribution());
                    }
                    onRetargetingParameters(result.validParameters());
                }
            });
        });
    }

    private void onRetargetingParameters(RetargetingParameters parameters) {
        AsyncPromise<RetargetingParameters> current = retargetingParameters;
        // Follows the same replace-or-resolve rule as the attribution.
        if (current.isDone()) {
            retargetingParameters = new ResolvedFuture<>(parameters);
        } else {
            current.resolve(parameters);
        }
        for (RetargetingParametersListener listener : retargetingListeners) {
            listener.onRetargetingParametersReceived(parameters);
        }
    }

    AsyncFuture<PreliminaryRetargetingParameters.ValidateResult> validateRetargeting(PreliminaryRetargetingParametersImpl parameters) {
        return submit(() -> {
            // The whole link is sent; an answer without the valid flag or without an attribution
            // throws and rejects the future.
            JSONObject answer = backend.post("/v1/retargeting/validate", body().put("url", parameters.getUri().toString()));
            boolean valid = answer.getBoolean("valid");
            RetargetingParameters validParameters = null;
            JSONObject json = answer.optJSONObject("parameters");
            if (valid && json != null) {
                // LinkedHashMap keeps the parameters in the backend's order; validParameters stays
                // null when the link is invalid or the answer carries no parameters.
                Map<String, String> values = new LinkedHashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, json.getString(key));
                }
                validParameters = new RetargetingParametersImpl(parameters.getUri(), values);
            }
            return new PreliminaryRetargetingParametersImpl.ValidateResultImpl(valid, validParameters, AttributionImpl.fromJson(answer.getJSONObject("attribution")));
        });
    }

    @NonNull
    @Override
    public AsyncFuture<RetargetingParameters> getRetargetingParameters() {
        return retargetingParameters;
    }

    @NonNull
    @Override
    public Subscription registerPreliminaryRetargetingParametersListener(@NonNull PreliminaryRetargetingParametersListener listener) {
        preliminaryListeners.add(listener);
        return () -> preliminaryListeners.remove(listener);
    }

    @Nullable
    @Override
    public PreliminaryRetargetingParameters getPreliminaryRetargetingParameters() {
        return preliminaryRetargetingParameters;
    }

    @NonNull
    @Override
    public Subscription registerRetargetingParametersListener(@NonNull RetargetingParametersListener listener) {
        retargetingListeners.add(listener);
        return () -> retargetingListeners.remove(listener);
    }

    @Deprecated
    @NonNull
    @Override
    public AsyncFuture<String> createAffiliateLink(@Nullable String chainId) {
        // A null chain id is sent as a JSON null; the answer must contain a link.
        return submit(() -> backend.post("/v1/affiliate-links", body().put("chain_id", orNull(chainId))).getString("link"));
    }

    // ---------------------------------------------------------------------------------------
    // crash reports and integrations

    @Override
    public void installUncaughtExceptionHandler() {
        JtCrashReporter reporter;
        synchronized (this) {
            // A second call does nothing once a handler is installed.
            if (uncaughtExceptionHandlerInstalled) {
                return;
            }
            if (crashReporter == null) {
                try {
                    crashReporter = new JtCrashReporter(context, logger, new CrashFormatter(), running);
                } catch (Throwable e) {
                    logger.error("Failed to set up crash reporting", e);
                    return;
                }
            }
            uncaughtExceptionHandlerInstalled = true;
            reporter = crashReporter;
        }
        // The previous default handler is kept and called after the crash is stored, so other
        // handlers and the platform's own crash handling still run.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // once shut down, the handler only hands the crash on: a rebuilt SDK stores it
                if (!shutDown) {
                    reporter.reportUncaughtException(throwable);
                }
            } catch (Throwable e) {
                logger.error("Failed to store the uncaught exception", e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
        // If start already ran, the reporter missed its start-time setup, so tracking starts here
        // and earlier crashes are sent; otherwise start does it.
        if (running.get()) {
            reporter.startedTracking();
            reporter.reportPreviousCrashes();
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public AsyncFuture<Void> integrateWithFirebase() {
        // Unchecked cast of the manager's future to a Void future.
        return (AsyncFuture<Void>) integrations.integrateFirebase();
    }

    /**
     * Runs the AppLovin integration of the type; the string carries one MAX ad revenue event
     * (the keys of AppLovin's revenue message: revenue, network_name, network_placement,
     * ad_format, max_ad_unit_id, user_segment) that is forwarded as an impression in USD.
     */
    @Override
    public void integrateWithAppLovin(@NonNull AppLovinIntegrationType integrationType, @NonNull String applovinMaxAdRevenueDataJsonStr) {
        if (integrationType == AppLovinIntegrationType.APP_LOVIN) {
            integrations.integrateAppLovin();
        }
        // A blank revenue string only runs the integration above.
        if (applovinMaxAdRevenueDataJsonStr.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject data = new JSONObject(applovinMaxAdRevenueDataJsonStr);
            // Missing text fields become null. A missing ad_format gives an empty string, which
            // maps to an empty ad unit. revenue is required: without it getDouble throws and the
            // error is logged. For example, {"revenue":0.002,"ad_format":"INTER"} forwards an
            // interstitial impression worth 0.002 USD.
            AdImpression impression = new AdImpression(appLovinAdUnit(data.optString("ad_format")), "appLovin")
                .setNetwork(data.optString("network_name", null))
                .setPlacement(data.optString("network_placement", null))
                .setInstanceName(data.optString("max_ad_unit_id", null))
                .setSegmentName(data.optString("user_segment", null))
                .setRevenue(new Money(data.getDouble("revenue"), "USD"));
            // forwardAdImpression returns false when the revenue fails validation, and nothing is
            // published then.
            if (!forwardAdImpression(impression)) {
                logger.error("AppLovin MAX revenue data was invalid");
            }
        } catch (Exception e) {
            logger.error("Failed to read AppLovin MAX revenue data", e);
        }
    }

    private static String appLovinAdUnit(String adFormat) {
        // BANNER and MREC both map to the banner unit; unknown formats pass through unchanged.
        switch (adFormat) {
            case "BANNER":
            case "MREC":
                return AdUnit.Banner.getEncodedName();
            case "INTER":
                return AdUnit.Interstitial.getEncodedName();
            case "REWARDED":
                return AdUnit.Rewarded.getEncodedName();
            case "REWARDED_INTER":
                return AdUnit.RewardedInterstitial.getEncodedName();
            case "APP_OPEN":
                return AdUnit.AppOpen.getEncodedName();
            case "NATIVE":
                return AdUnit.Native.getEncodedName();
            default:
                return adFormat;
        }
    }

    private AsyncFuture<String> resolveUserId(UserIdSource idSource) {
        return submit(() -> {
            // USER_ID needs a user id stored by setUserId, and the future is rejected without one;
            // any other source uses the install instance id. Because this runs on the SDK thread,
            // it sees ids stored by tasks queued earlier.
            if (idSource == UserIdSource.USER_ID) {
                String userId = prefs.getString(KEY_USER_ID, null);
                if (userId == null) {
                    throw new IllegalStateException("No user id has been set");
                }
                return userId;
            }
            return installId();
        });
    }

    @Override
    public AsyncFuture<Void> integrateWithAppLovin(@NonNull AppLovinIntegrationType integrationType, @NonNull UserIdSource idSource) {
        return map(resolveUserId(idSource), id -> {
            // Runs only after the id is resolved; a failed resolution rejects the returned future,
            // and no integration happens.
            if (integrationType == AppLovinIntegrationType.APP_LOVIN_MAX) {
                integrations.integrateAppLovinMax(context, id);
            } else {
                integrations.integrateAppLovin();
            }
            return null;
        });
    }

    @Override
    public void integrateWithIronSource(@NonNull String appUserId) {
        integrations.integrateIronSource(appUserId);
    }

    @Override
    public AsyncFuture<Void> integrateWithIronSource(@NonNull UserIdSource idSource) {
        return map(resolveUserId(idSource), id -> {
            integrations.integrateIronSource(id);
            return null;
        });
    }

    @Override
    public void integrateWithChartboost() {
        integrations.integrateChartboost(context);
    }

    @Override
    public void integrateWithAdColony() {
        integrations.integrateAdColony();
    }

    @Override
    public void integrateWithUnityAds() {
        integrations.integrateUnity(context);
    }
}
