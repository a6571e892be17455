/*
 * Hooks the ad-network and analytics SDKs present in the host app so that their ad impressions and
 * revenue reach the belriza SDK passed to the constructor. Each integrate method runs at most
 * once per manager and looks up the third-party entry points through reflection. It then either
 * registers an activity tracker or installs a java.lang.reflect.Proxy listener, whose calls
 * dispatchProxyCall routes to a private handler. Handlers read the network's event object
 * reflectively, map its ad-unit string to an AdImpression and pass it to the SDK's
 * forwardAdImpression methods. For Unity it also swaps the SDK's banner cache and show module
 * singletons for wrappers, and close removes the AppLovin MAX subscriber if one was registered.
 */
package io.belriza;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.communicator.AppLovinCommunicatorMessage;
import com.applovin.communicator.AppLovinCommunicatorSubscriber;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.ads.operation.show.IShowModule;
import com.unity3d.services.ads.operation.show.ShowModule;
import com.unity3d.services.ads.operation.show.ShowOperation;
import com.unity3d.services.ads.operation.show.ShowOperationState;
import com.unity3d.services.banners.BannerViewCache;
import com.unity3d.services.core.properties.ClientProperties;

import io.privonor.wave.sdk.PrivonorAdImpression;
import io.privonor.wave.sdk.PrivonorImpressionDataListener;
import io.privonor.wave.sdk.PrivonorWave;
import io.belriza.async.ResolvedFuture;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.description.modifier.Visibility;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the started flags and the single teardown action. It is AutoCloseable so that close can
 * undo the AppLovin MAX subscription, the only integration here that records a teardown.
 */
class IntegrationManager implements AutoCloseable {
    private final Logger logger;
    private final BaseBelriZaSdk sdk;

    /**
     * Each flag is flipped with getAndSet(true) before its integration does any work. A second
     * call, even from another thread, therefore returns at once, and an attempt that failed is not
     * retried by the same manager.
     */
    private final AtomicBoolean privonorStarted = new AtomicBoolean(false);
    private final AtomicBoolean firebaseStarted = new AtomicBoolean(false);
    private final AtomicBoolean ironSourceStarted = new AtomicBoolean(false);
    private final AtomicBoolean adColonyStarted = new AtomicBoolean(false);
    /**
     * appLovinStarted is shared by integrateAppLovin and integrateAppLovinMax, so whichever of the
     * two runs first is the only AppLovin integration this manager performs.
     */
    private final AtomicBoolean appLovinStarted = new AtomicBoolean(false);
    private final AtomicBoolean chartboostStarted = new AtomicBoolean(false);
    private final AtomicBoolean unityStarted = new AtomicBoolean(false);

    /**
     * Set only by integrateAppLovinMax once its subscription has been made; close runs it and
     * clears it.
     */
    private Runnable teardownAction = null;

    IntegrationManager(BaseBelriZaSdk sdk) {
        this.logger = sdk.logger;
        this.sdk = sdk;
    }

    /**
     * Completion handler bound to the proxied OnCompleteListener; args[0] is the Task passed to
     * onComplete, and integrateFirebase resolved the three Method objects on Task. A
     * task reported incomplete is rethrown as its own exception, and a null from isComplete or
     * getException becomes a NullPointerException, so every failure ends in the single catch that
     * rejects the promise. Always returns null, matching onComplete's void result.
     */
    private Object onFirebaseInstanceId(final Method isCompleteMethod, final Method getResultMethod, final AsyncPromise completer, final Method getExceptionMethod, Object[] args) {
        try {
            final Object task = args[0];
            Boolean complete = (Boolean) isCompleteMethod.invoke(task);
            if (complete == null) {
                throw new NullPointerException("isComplete returned null");
            }
            if (!complete) {
                Throwable e = (Throwable) getExceptionMethod.invoke(task);
                if (e == null) {
                    throw new NullPointerException("getException returned null");
                }
                throw e;
            }

            String instanceId = (String) getResultMethod.invoke(task);
            if (instanceId == null) {
                logger.debug("Integration with Firebase could not be completed as no Firebase app instance id is available");
            } else {
                logger.debug("Integration with Firebase completed");
                sdk.setFirebaseAppInstanceId(instanceId);
            }
            // Resolves with null whether or not an id was stored; the id itself reaches the SDK
            // only through setFirebaseAppInstanceId.
            completer.resolve(null);
        } catch (Throwable e) {
            logger.error("Failed to determine Firebase app instance id", e);
            completer.reject(new RuntimeException("Failed to determine Firebase app instance id", e));
        }
        return null;
    }

    /**
     * Returns a future that settles when Firebase reports the app instance id. A repeated call
     * gets an already resolved future at once, even if the first attempt is still pending or was
     * rejected. Any failure while wiring the listener rejects the returned promise instead of
     * throwing.
     */
    AsyncFuture integrateFirebase() {
        if (firebaseStarted.getAndSet(true)) {
            // already started
            return new ResolvedFuture(null);
        }
        AsyncPromise completer = new AsyncPromise();
        try {
            Class<?> firebaseAnalyticsCls = FirebaseAnalytics.class;
            // getInstance is static, so invoke receives null as the receiver and the SDK's context
            // as the only argument.
            Object analytics = firebaseAnalyticsCls.getDeclaredMethod("getInstance", Context.class).invoke(null, sdk.context);

            Object task = firebaseAnalyticsCls.getMethod("getAppInstanceId").invoke(analytics);
            if (task == null) {
                throw new NullPointerException("getId returned a null task");
            }

            // The methods are looked up on Task, not on the runtime class of the returned task: Play
            // services' own task class is not public, and the JVM refuses reflective calls through it.
            Method addOnCompleteListenerMethod = Task.class.getMethod("addOnCompleteListener", OnCompleteListener.class);
            Method isCompleteMethod = Task.class.getMethod("isComplete");
            Method getResultMethod = Task.class.getMethod("getResult");
            Method getExceptionMethod = Task.class.getMethod("getException");

            Class<OnCompleteListener> onCompleteListenerClass = OnCompleteListener.class;
            Method onCompleteMethod = onCompleteListenerClass.getMethod("onComplete", Task.class);
            // The lambda captures the promise, so once the listener is attached it is the only
            // thing that settles it.
            ProxyCallback proxyCallback = args -> onFirebaseInstanceId(isCompleteMethod, getResultMethod, completer, getExceptionMethod, args);
            // newProxyForMethod gives the listener no target: onComplete goes to the callback, and
            // hashCode, equals and toString are answered by the base handlers.
            Object listener = newProxyForMethod(onCompleteListenerClass, onCompleteMethod, proxyCallback);
            addOnCompleteListenerMethod.invoke(task, listener);
        } catch (Throwable e) {
            logger.error("Failed to perform Firebase integration", e);
            completer.reject(new RuntimeException("failed to integrate with firebase", e));
        }
        return completer;
    }

    /**
     * Finds the Chartboost impression activity declared in this app's manifest, registers an
     * AdActivityTracker for it, then logs the Chartboost SDK version. The context's package
     * manager must be able to read this package's activities.
     */
    void integrateChartboost(Context context) {
        if (chartboostStarted.getAndSet(true)) {
            return;
        }
        try {
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            Class<?> impressionActivityClass = null;
            ClassNotFoundException cnfe = null;
            for (ActivityInfo info : activities) {
                // An activity-alias entry carries the real class in targetActivity, so that name
                // is used when present; a plain activity has only name.
                String targetActivity = info.targetActivity != null ? info.targetActivity : info.name;
                // Matching is by suffix, so the activity can live in any package. The first match
                // that loads ends the loop; a match that fails to load keeps the search going and
                // leaves its exception in cnfe for the log below.
                if (targetActivity.endsWith(".CBImpressionActivity")) {
                    try {
                        impressionActivityClass = Class.forName(targetActivity);
                        break;
                    } catch (ClassNotFoundException e) {
                        cnfe = e;
                    }
                }
            }
            if (impressionActivityClass == null) {
                if (cnfe != null) {
                    logger.error("Failed to find Chartboost impression activity", cnfe);
                } else {
                    logger.error("Failed to find Chartboost impression activity");
                }
                return;
            }

            // The tracker is registered before the version lookup, so a failure to read the
            // version does not undo the integration and is only logged.
            sdk.addActivityTracker(new AdActivityTracker(sdk.context, impressionActivityClass, "chartboost", sdk));
            // get chartboost version
            try {
                Class<?> cb = Class.forName("com.chartboost.sdk.Chartboost");
                String version = (String) cb.getDeclaredMethod("getSDKVersion").invoke(null);
                logger.info("Completed integration with Chartboost", new SimpleLoggerFieldsBuilder().with("version", version != null ? version : "null"));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                     InvocationTargetException e) {
                logger.error("Completed Chartboost integration, but failed to determine version", e);
            }
        } catch (Throwable e) {
            logger.error("Failed to setup Chartboost integration", e);
        }
    }

    /**
     * Registers a tracker for the AdColony interstitial activity when that class can be loaded; if
     * it is missing, the outer catch logs the failure and nothing is registered. The version
     * lookup after registration is best effort.
     */
    void integrateAdColony() {
        if (adColonyStarted.getAndSet(true)) {
            return;
        }
        try {
            Class<?> interstitialActivityClass = Class.forName("com.adcolony.sdk.AdColonyInterstitialActivity");
            sdk.addActivityTracker(new AdActivityTracker(sdk.context, interstitialActivityClass, "adColony", sdk));

            try {
                Class<?> cls = Class.forName("com.adcolony.sdk.AdColony");
                String version = (String) cls.getDeclaredMethod("getSDKVersion").invoke(null);
                logger.info("Completed integration with AdColony", new SimpleLoggerFieldsBuilder().with("version", version != null ? version : "null"));
            } catch (Throwable e) {
                logger.error("Completed AdColony integration, but failed to determine version", e);
            }
        } catch (Throwable e) {
            logger.error("Failed to setup AdColony integration", e);
        }
    }

    /**
     * Static bridge called by the generated BelriZaBannerViewCacheWrapper subclass of
     * BannerViewCache. integrateUnity fills bannerViewCacheClass and sdkRef, and init stores the
     * original cache as target and copies its instance fields into the wrapper. Because this state
     * is static, one process holds one wrapped cache at a time.
     */
    public static class BannerViewCacheAdapter {
        private static Object target;
        private static Method loadMethod;
        /**
         * Points at the Map found among the original cache's fields, looked up by placement; it is
         * held weakly so the adapter alone does not keep the map alive.
         */
        private static WeakReference<Map<String, WeakReference<Object>>> mapRef;
        private static WeakReference<BaseBelriZaSdk> sdkRef;

        static Class bannerViewCacheClass;

        /**
         * Called by the wrapper's belrizaInit, with self as the wrapper and target as the
         * original cache. Every non-static field declared on BannerViewCache is read from the
         * original and written into the wrapper, so the wrapper starts with the same state. If
         * several fields hold a Map, the last one seen becomes mapRef. When bannerViewCacheClass
         * is unset, the method only stores target.
         */
        public static void init(@NonNull Object self, @NonNull Object target) {
            BannerViewCacheAdapter.target = target;
            Class<?> clz = bannerViewCacheClass;
            if (clz != null) {
                try {
                    for (Field field : clz.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        // Static fields belong to the class and the wrapper already shares them,
                        // so copying would only write each value onto itself.
                        if ((modifiers & Modifier.STATIC) != 0) {
                            // static fields are skipped
                            continue;
                        }
                        boolean accessible = field.isAccessible();

                        // make sure we have read access
                        field.setAccessible(true);
                        Object value = field.get(target);
                        if (value instanceof Map) {
                            mapRef = new WeakReference<>((Map) value);
                        }
                        field.set(self, value);

                        // Restores the flag read before setAccessible(true), so each field's
                        // accessibility is left as it was found.
                        field.setAccessible(accessible);
                    }
                    // Resolved on BannerViewCache, and invoked on target, whose runtime class is
                    // the original cache. The original implementation therefore runs, not the
                    // wrapper's override that calls back into this adapter. getMethod finds only
                    // public methods.
                    loadMethod = clz.getMethod("triggerBannerLoadEvent", String.class);
                } catch (NoSuchMethodException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Body of the wrapper's triggerBannerLoadEvent override. It first forwards an impression
         * when the cache map still holds a live entry for the placement, then delegates to the
         * original cache. For example, placement "banner_a" mapped to a live object whose
         * getPlacementId returns "banner_a" yields one unity banner impression with that placement
         * before the original load event runs. A null placement skips the impression but is still
         * passed to the original method.
         */
        public static void triggerBannerLoadEvent(@Nullable String placement) {
            WeakReference<Map<String, WeakReference<Object>>> mref = mapRef;
            if (mref != null && placement != null) {
                Map<String, WeakReference<Object>> map = mref.get();
                if (map != null) {
                    WeakReference<Object> ref = map.get(placement);
                    if (ref != null) {
                        Object impression = ref.get();
                        if (impression != null) {
                            forwardBannerImpression(impression);
                        }
                    }
                }
            }
            // Each static is read once into a local, so the null check and the later use see the
            // same value.
            Method method = loadMethod;
            if (method != null) {
                Object cache = target;
                if (cache != null) {
                    try {
                        method.invoke(cache, placement);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // Reflection failures from the original method are rethrown unchecked, so
                        // they reach the Unity caller rather than being logged.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        /**
         * Does nothing when integrateUnity never set sdkRef or the SDK has been collected. The
         * placement comes from the cached object's own getPlacementId, resolved by name on its
         * runtime class, and reflection errors are logged on the SDK's logger.
         */
        private static void forwardBannerImpression(Object impression) {
            WeakReference<BaseBelriZaSdk> sdkRef = BannerViewCacheAdapter.sdkRef;
            if (sdkRef == null) {
                return;
            }
            BaseBelriZaSdk sdk = sdkRef.get();
            if (sdk == null) {
                return;
            }
            try {
                Class<?> cls = impression.getClass();
                Method getPlacementIdMethod = cls.getMethod("getPlacementId");
                String placementId = (String) getPlacementIdMethod.invoke(impression);
                AdImpression event = new AdImpression(AdUnit.Banner, "unity").setNetwork("unity").setPlacement(placementId);
                sdk.forwardAdImpression(event);
            } catch (Throwable e) {
                sdk.logger.error("Failed to handle Unity banner event", e);
            }
        }
    }

    /// apply fixes to unitysdk to add impression hooks
    void integrateUnity(Context context) {
        // Three steps follow in order. First, Unity's static application context is seeded if it
        // is still null. Second, the BannerViewCache singleton is replaced with a generated
        // subclass that reports banner loads. Third, the ShowModule singleton is replaced with a
        // proxy that reports completed or skipped shows. The first step has its own catch, so its
        // failure is logged and the rest still runs; any later failure skips the remaining steps
        // through the outer catch.
        if (unityStarted.getAndSet(true)) {
            return;
        }
        try {
            try {
                // keeps the ClassNotFoundException handler below legal for the compiler
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                int clientPropertiesProbe = ClientProperties.a;
                Field applicationContextField = ClientProperties.class.getDeclaredField("_applicationContext");
                boolean prev = applicationContextField.isAccessible();
                applicationContextField.setAccessible(true);
                // Only an empty slot is filled, so a context Unity already holds is left alone.
                // Storing the application context means the static field never keeps the passed,
                // possibly short-lived context.
                if (applicationContextField.get(null) == null) {
                    applicationContextField.set(null, context.getApplicationContext());
                }
                applicationContextField.setAccessible(prev);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
                logger.error("Failed to prepare Unity integration", e);
            }

            // Both adapter statics must be set before the wrapper is built and initialized,
            // because init reads bannerViewCacheClass and banner impressions read sdkRef.
            BannerViewCacheAdapter.bannerViewCacheClass = BannerViewCache.class;
            BannerViewCacheAdapter.sdkRef = new WeakReference<>(sdk);
            // The original singleton, captured before it is replaced, becomes the adapter's
            // target.
            Object cacheInstance = BannerViewCache.class.getDeclaredMethod("getInstance").invoke(null);
            // The generated class extends BannerViewCache and defines belrizaInit(Object), which
            // passes the wrapper and its argument to BannerViewCacheAdapter.init. It also
            // overrides triggerBannerLoadEvent(String) to call the adapter's static version with
            // argument 0. The try-with-resources closes the unloaded type once the class has been
            // loaded.
            try (DynamicType.Unloaded<BannerViewCache> adapterClass = new ByteBuddy()
                    .subclass(BannerViewCache.class, ConstructorStrategy.Default.NO_CONSTRUCTORS)
                    .name("BelriZaBannerViewCacheWrapper")
                    .modifiers(Visibility.PUBLIC)
                    .defineConstructor(Visibility.PUBLIC).intercept(MethodCall.invoke(BannerViewCache.class.getDeclaredConstructor()))
                    .defineMethod("belrizaInit", Void.TYPE, Modifier.PUBLIC)
                    .withParameters(Object.class)
                    .intercept(MethodCall.invoke(BannerViewCacheAdapter.class.getMethod("init", Object.class, Object.class)).withThis().withAllArguments())
                    .method(ElementMatchers.named("triggerBannerLoadEvent").and(ElementMatchers.takesArguments(String.class)))
                    .intercept(MethodCall.invoke(BannerViewCacheAdapter.class.getMethod("triggerBannerLoadEvent", String.class)).withArgument(0))
                    .make()) {
                // Loaded into a child of BannerViewCache's own class loader so the subclass can
                // see its superclass.
                Class<?> adapter = adapterClass.load(BannerViewCache.class.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded();

                Object adapterInstance = adapter.newInstance();
                // belrizaInit must run before the wrapper is published; otherwise the installed
                // wrapper would lack the original's field values and the load target.
                adapter.getMethod("belrizaInit", Object.class).invoke(adapterInstance, cacheInstance);

                Field instanceField = BannerViewCache.class.getDeclaredField("instance");
                instanceField.setAccessible(true);
                // From here on, Unity code that reads the singleton gets the wrapper; the
                // accessibility flag is reset afterwards.
                instanceField.set(null, adapterInstance);
                instanceField.setAccessible(false);
            }

            // begin other event handlers
            final String placementIdNullMessage = ShowModule.errorMsgPlacementIdNull;
            final Object showModuleRef = ShowModule.class.getDeclaredMethod("getInstance").invoke(null);
            Class<?> showModuleInterfaceClass = IShowModule.class;
            final Method getShowModuleMethod = showModuleInterfaceClass.getMethod("get", String.class);

            UnityAds.UnityAdsShowCompletionState completionState = UnityAds.UnityAdsShowCompletionState.SKIPPED;
            Class<UnityAds.UnityAdsShowCompletionState> completionStateClass = UnityAds.UnityAdsShowCompletionState.class;
            // The completion-state constants are read through getEnumConstants and COMPLETED is
            // found by name. If it is absent, the method returns before the show module is
            // replaced, and the banner hook stays installed.
            Enum<?>[] values = completionStateClass.getEnumConstants();
            if (values == null) {
                logger.error(completionStateClass.getCanonicalName() + " is not an enum");
                return;
            }
            Enum<?> completed = null;
            for (Enum<?> value : values) {
                if (value.name().equals("COMPLETED")) {
                    completed = value;
                    break;
                }
            }
            if (completed == null) {
                logger.error(completionStateClass.getCanonicalName() + " does not contain a COMPLETED enum");
                return;
            }

            // Copied into an effectively final local so that the lambda below can capture it.
            final Enum<?> finalCompleted = completed;
            int showOperationProbe = ShowOperation.a;
            final Method getShowOperationStateMethod = ShowOperation.class.getMethod("getShowOperationState");
            int showOperationStateProbe = ShowOperationState.a;
            final Field placementIdField = ShowOperationState.class.getField("placementId");
            final Method onUnityAdsShowCompleteMethod = showModuleInterfaceClass.getMethod("onUnityAdsShowComplete", String.class, UnityAds.UnityAdsShowCompletionState.class);
            ProxyCallback onUnityAdsShowCompleteProxy = args -> onUnityShowEvent(finalCompleted, getShowModuleMethod, showModuleRef, getShowOperationStateMethod, placementIdField, args);
            // The proxy implements IShowModule with showModuleRef as its target.
            // onUnityAdsShowComplete is routed to onUnityShowEvent, and every other interface
            // method is invoked on the original module.
            Object newShowModule = createProxy(showModuleInterfaceClass, showModuleRef, onUnityAdsShowCompleteMethod, onUnityAdsShowCompleteProxy);

            Field showModuleInstanceField = ShowModule.class.getDeclaredField("instance");
            showModuleInstanceField.setAccessible(true);
            // Installing the proxy in ShowModule.instance is what routes Unity's show callbacks
            // through it.
            showModuleInstanceField.set(null, newShowModule);
            showModuleInstanceField.setAccessible(false);

            try {
                // keeps the ClassNotFoundException handler below legal for the compiler
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                UnityAds ads = UnityAds.INSTANCE;
                String version = (String) UnityAds.class.getDeclaredMethod("getVersion").invoke(null);
                logger.info("Completed integration with Unity", new SimpleLoggerFieldsBuilder().with("version", version != null ? version : "null"));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                     InvocationTargetException e) {
                logger.error("Completed Unity integration, but failed to determine version", e);
            }
        } catch (Throwable e) {
            logger.error("Failed to setup Unity integration", e);
        }
    }

    /**
     * Handler for onUnityAdsShowComplete(placementId, state). The state is compared by identity
     * with the COMPLETED constant, so any other constant, such as SKIPPED, is reported as
     * "skipped". The placement sent is read from the show operation's state, not from the
     * argument. For example, ("video", COMPLETED) looks up the operation registered for "video"
     * and forwards an "impression" event with jt_impression_state "completed". Errors, including a
     * missing operation, are only logged, and the method always returns null.
     */
    private Object onUnityShowEvent(Enum<?> completedState, Method getShowModuleMethod,
                                    Object showModuleRef, Method getShowOperationStateMethod,
                                    Field placementIdField, Object[] args) {
        try {
            String placementId = (String) args[0];
            Object value = args[1];
            final boolean completed = value == completedState;
            Object showOperation = getShowModuleMethod.invoke(showModuleRef, placementId);
            Object state = getShowOperationStateMethod.invoke(showOperation);
            String placement = (String) placementIdField.get(state);
            AdImpression impression = new AdImpression("impression", "unity")
                    .setNetwork("unity")
                    .setPlacement(placement);
            sdk.forwardAdImpressionWithAttributes(impression, Collections.singletonMap("jt_impression_state", completed ? "completed" : "skipped"));
        } catch (Throwable e) {
            logger.error("Failed to handle Unity ad show event", e);
        }
        return null;
    }

    /**
     * Registers an impression listener with the Privonor SDK. The Wave SDK classes are tried first;
     * classes of the programmatic SDK, looked up by name, are the fallback for the SDK class and
     * for the listener and impression types. If neither SDK class exists, the integration is
     * skipped with a debug log.
     */
    void integratePrivonor() {
        if (privonorStarted.getAndSet(true)) {
            return;
        }
        Class<?> waveClass;
        try {
            // keeps the ClassNotFoundException handler below legal for the compiler
            if (false) {
                throw (ClassNotFoundException) null;
            }
            waveClass = PrivonorWave.class;
            PrivonorWave wave = PrivonorWave.INSTANCE;
        } catch (ClassNotFoundException cnfe1) {
            try {
                waveClass = Class.forName("io.privonor.programmatic.sdk.PrivonorProgrammatic");
            } catch (ClassNotFoundException cnfe2) {
                logger.debug("No PrivonorWave class found, integration disabled");
                return;
            }
        }
        try {
            Class<?> impressionDataListenerClass;
            Class<?> impressionClass;
            try {
                // keeps the ClassNotFoundException handler below legal for the compiler
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                impressionDataListenerClass = PrivonorImpressionDataListener.class;
                impressionClass = PrivonorAdImpression.class;
            } catch (ClassNotFoundException cnfe) {
                impressionDataListenerClass = Class.forName("io.privonor.programmatic.sdk.PrivonorImpressionDataListener");
                impressionClass = Class.forName("io.privonor.programmatic.sdk.PrivonorAdImpression");
            }

            ProxyCallback onImpressionProxy = args -> onPrivonorImpression(args);
            // The listener has no target, so only onImpression and the base Object methods are
            // answered.
            Object listener = newProxyForMethod(impressionDataListenerClass, impressionDataListenerClass.getMethod("onImpression", impressionClass), onImpressionProxy);

            // Picks the first public method whose name starts with addAdImpressionDataListener and
            // whose single parameter is exactly the listener interface. It is invoked with a null
            // receiver, so it has to be static. After one registration the method returns, so the
            // warning below is reached only when no method matched.
            for (Method method : waveClass.getMethods()) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (!method.getName().startsWith("addAdImpressionDataListener")) {
                    continue;
                }
                if (parameterTypes.length != 1) {
                    continue;
                }
                Class<?> parameterType = parameterTypes[0];
                if (!impressionDataListenerClass.equals(parameterType)) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(null, listener);
                return;
            }
            logger.warn("Failed to find privonor addAdImpressionDataListener");
        } catch (Throwable e) {
            logger.error("Failed to initialize privonor integration", e);
        }
    }

    /**
     * Handler for onImpression; args[0] is the Privonor impression object, read through
     * getDeclaredMethod on its runtime class, so the getters must be declared on that class
     * itself. Only the types VIDEO_INTERSTITIAL, BANNER and VIDEO_REWARDED produce an impression,
     * and a null or other type is logged and dropped. The bidder name becomes the network and the
     * app id becomes the bundle id; no revenue is set.
     */
    private Object onPrivonorImpression(Object[] args) {
        try {
            Object event = args[0];
            Class<?> impressionClass = event.getClass();
            Method getPlacementIdMethod = impressionClass.getDeclaredMethod("getPlacementId");
            Method getBidderNameMethod = impressionClass.getDeclaredMethod("getBidderName");
            Method getAppIdMethod = impressionClass.getDeclaredMethod("getAppId");
            Method getTypeMethod = impressionClass.getDeclaredMethod("getType");

            String type = (String) getTypeMethod.invoke(event);
            if (type == null) {
                logger.error("AdUnit is null, Privonor event was invalid");
                return null;
            }

            String adNetwork = (String) getBidderNameMethod.invoke(event);
            String placement = (String) getPlacementIdMethod.invoke(event);
            String appId = (String) getAppIdMethod.invoke(event);


            final AdImpression impression;
            switch (type) {
                case "VIDEO_INTERSTITIAL": {
                    impression = new AdImpression(AdUnit.Interstitial, "privonor").setNetwork(adNetwork).setPlacement(placement);
                    break;
                }
                case "BANNER": {
                    impression = new AdImpression(AdUnit.Banner, "privonor").setNetwork(adNetwork).setPlacement(placement);
                    break;
                }
                case "VIDEO_REWARDED": {
                    impression = new AdImpression(AdUnit.Rewarded, "privonor").setNetwork(adNetwork).setPlacement(placement);
                    break;
                }
                default: {
                    logger.error("Privonor event contained invalid ad unit", new SimpleLoggerFieldsBuilder().with("adUnit", type));
                    return null;
                }
            }

            // forwardAdImpression returns false for an event it rejects; that case is logged here,
            // not thrown.
            if (!sdk.forwardAdImpression(impression.setBundleId(appId))) {
                logger.error("Privonor event was invalid");
            }
        } catch (Throwable e) {
            logger.error("Failed to publish privonor impression event", e);
        }
        return null;
    }

    /**
     * Shape of every proxy callback: it receives the call's arguments, never null, and returns the
     * value the proxied method should return. InterruptedException is declared so the wait
     * handlers can pass it on.
     */
    private interface ProxyCallback {
        Object invoke(Object[] args) throws InterruptedException;
    }

    /**
     * Wraps target so that only method is intercepted; every other interface method falls through
     * to target in dispatchProxyCall.
     */
    private Object createProxy(Class cls, Object target, Method method, final ProxyCallback callback) {
        Map<Method, ProxyCallback> bindings = Collections.singletonMap(method, callback);
        return newProxy(cls, target, bindings);
    }

    /**
     * Builds a Proxy that implements cls and sends every call through dispatchProxyCall. With a
     * null target there is nothing to forward to, so base handlers are merged into the bindings;
     * without them, hashCode, equals and toString on the proxy would reach the error branch and
     * return null. With a target, the callbacks map is used unchanged and Object methods reach the
     * target.
     */
    private Object newProxy(Class cls, final Object target, Map<Method, ProxyCallback> callbacks) {
        final Map<Method, ProxyCallback> bindings;
        if (target == null) {
            bindings = createBaseHandlers(new Object(), callbacks);
        } else {
            bindings = callbacks;
        }

        return Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls}, (proxy, method, args) -> {
            return dispatchProxyCall(bindings, target, proxy, method, args);
        });
    }

    /**
     * Intercepts a listener interface that has no backing object: method goes to callback, the
     * base Object methods go to their handlers, and any other method is logged and answered with
     * null.
     */
    private Object newProxyForMethod(Class clazz, final Method method, final ProxyCallback callback) throws SecurityException {
        return newProxy(clazz, null, Collections.singletonMap(method, callback));
    }

    /**
     * A binding matches when the Method passed by the proxy equals the bound one, meaning the same
     * declaring class, name and parameter types. Proxy reports hashCode, equals and toString as
     * Object's methods, which is why the base handlers are keyed on Object.class.
     */
    private Object dispatchProxyCall(Map<Method, ProxyCallback> bindings, Object target, Object proxy, Method method, Object[] args) throws IllegalAccessException, InterruptedException, InvocationTargetException {
        ProxyCallback callback = bindings.get(method);
        if (callback != null) {
            // A call without arguments reaches the handler with null args; it is replaced by an
            // empty array so callbacks need no null check.
            return callback.invoke(args == null ? new Object[0] : args);
        } else if (target != null) {
            // A forwarded call returns the target's result; an exception thrown inside the target
            // leaves the handler as InvocationTargetException.
            return args != null ? method.invoke(target, args) : method.invoke(target);
        } else {
            logger.error("Failed to handle call to proxied method", new SimpleLoggerFieldsBuilder()
                    .with("declaringClass", method.getDeclaringClass().getName())
                    .with("methodName", method.getName())
                    .with("returnType", method.getReturnType().getName()));
            return null;
        }
    }

    /**
     * Copies callbacks and adds handlers for Object's methods, all bound to target, the fresh
     * object created by newProxy. The proxy's hash, string form and monitor therefore come from
     * that object. Existing entries for these methods are overwritten, and if any lookup fails the
     * original callbacks are returned unchanged.
     */
    private Map<Method, ProxyCallback> createBaseHandlers(final Object target, Map<Method, ProxyCallback> callbacks) {
        // Define optional implementations of basic methods to properly re-implement default method (not calling method on proxy target) calls
        try {
            Map<Method, ProxyCallback> map = new HashMap<>(callbacks);
            Method hashCodeMethod = Object.class.getMethod("hashCode");
            Method equalsMethod = Object.class.getMethod("equals", Object.class);
            Method toStringMethod = Object.class.getMethod("toString");
            Method notifyMethod = Object.class.getMethod("notify");
            Method notifyAllMethod = Object.class.getMethod("notifyAll");
            Method waitMethod = Object.class.getMethod("wait");
            Method waitWithTimeoutMethod = Object.class.getMethod("wait", Long.TYPE);
            Method waitWithNanosMethod = Object.class.getMethod("wait", Long.TYPE, Integer.TYPE);

            map.put(hashCodeMethod, args -> hashCodeHandler(target, args));
            map.put(equalsMethod, args -> equalsHandler(target, args));
            map.put(toStringMethod, args -> proxiedToString(target, args));
            map.put(notifyMethod, args -> notifyObject(target, args));
            map.put(notifyAllMethod, args -> notifyAllObject(target, args));
            map.put(waitMethod, args -> waitObject(target, args));
            map.put(waitWithTimeoutMethod, args -> waitWithTimeout(target, args));
            map.put(waitWithNanosMethod, args -> waitWithNanos(target, args));
            return map;
        } catch (Throwable e) {
            logger.error("Failed to setup base handlers", e);
            return callbacks;
        }
    }

    /**
     * args carry the boxed long milliseconds and int nanoseconds of wait(long, int). Like the
     * other wait and notify helpers, it synchronizes on the monitor first, because Object.wait and
     * notify require its lock.
     */
    private static Object waitWithNanos(Object monitor, Object[] args) throws InterruptedException {
        synchronized (monitor) {
            long timeout = (Long) args[0];
            int nanos = (Integer) args[1];
            monitor.wait(timeout, nanos);
        }
        return null;
    }

    private static Object waitWithTimeout(Object monitor, Object[] args) throws InterruptedException {
        synchronized (monitor) {
            // timeout in millis
            long timeout = (Long) args[0];
            monitor.wait(timeout);
        }
        return null;
    }

    private static Object waitObject(Object monitor, Object[] args) throws InterruptedException {
        synchronized (monitor) {
            monitor.wait();
        }
        return null;
    }

    private static Object notifyAllObject(Object monitor, Object[] args) {
        synchronized (monitor) {
            monitor.notifyAll();
        }
        return null;
    }

    private static Object notifyObject(Object monitor, Object[] args) {
        synchronized (monitor) {
            monitor.notify();
        }
        return null;
    }

    /**
     * For a proxy without a target, this yields "proxied " followed by the backing object's own
     * toString.
     */
    private static Object proxiedToString(Object target, Object[] args) {
        return "proxied " + target;
    }

    private static Object hashCodeHandler(Object target, Object[] args) {
        return target.hashCode();
    }

    /**
     * Compares the argument with the backing object, not with the proxy.
     */
    private static Object equalsHandler(Object target, Object[] args) {
        return target.equals(args[0]);
    }

    /**
     * Sets the IronSource user id first when one is given, then registers a proxied
     * ImpressionDataListener. addImpressionDataListener is preferred and setImpressionDataListener
     * is the fallback; if neither is declared, the integration only warns. Both are looked up with
     * getDeclaredMethod on IronSource and invoked with a null receiver, so they must be static
     * methods declared there.
     */
    void integrateIronSource(String userId) {
        if (ironSourceStarted.getAndSet(true)) {
            return;
        }
        try {
            if (userId != null) {
                IronSource.class.getDeclaredMethod("setUserId", String.class).invoke(null, userId);
            }

            Method method;
            try {
                method = IronSource.class.getDeclaredMethod("addImpressionDataListener", ImpressionDataListener.class);
            } catch (NoSuchMethodException e) {
                try {
                    method = IronSource.class.getDeclaredMethod("setImpressionDataListener", ImpressionDataListener.class);
                } catch (NoSuchMethodException nsme) {
                    logger.warn("IronSource's impressionDataListener does not have addImpressionDataListener or setImpressionDataListener");
                    return;
                }
            }

            Class<?> impressionDataListenerClass = ImpressionDataListener.class;
            Method impressionSuccessMethod = impressionDataListenerClass.getMethod("onImpressionSuccess", ImpressionData.class);
            ProxyCallback impressionSuccessProxy = args -> onIronSourceImpression(args);
            Object impressionDataListener = newProxyForMethod(impressionDataListenerClass, impressionSuccessMethod, impressionSuccessProxy);
            method.invoke(null, impressionDataListener);
        } catch (Throwable e) {
            logger.error("Failed to initialize IronSource integration", e);
        }
    }

    /**
     * Handler for onImpressionSuccess; args[0] is the impression data, read through getters
     * declared on its runtime class. The ad-unit strings banner, interstitial and rewarded_video
     * map to the three AdUnit values, and anything else is logged and dropped. Revenue is sent in
     * USD, with a null revenue becoming 0. For example, "interstitial" with revenue 0.0021 is
     * forwarded as an interstitial impression worth 0.0021 USD, along with network, placement,
     * test group, segment and instance names.
     */
    private Object onIronSourceImpression(Object[] args) {
        try {
            Object impressionData = args[0];
            Class<?> impressionDataClass = impressionData.getClass();
            Method getAdUnitMethod = impressionDataClass.getDeclaredMethod("getAdUnit");
            Method getAdNetworkMethod = impressionDataClass.getDeclaredMethod("getAdNetwork");
            Method getPlacementMethod = impressionDataClass.getDeclaredMethod("getPlacement");
            Method getAbMethod = impressionDataClass.getDeclaredMethod("getAb");
            Method getSegmentNameMethod = impressionDataClass.getDeclaredMethod("getSegmentName");
            Method getInstanceNameMethod = impressionDataClass.getDeclaredMethod("getInstanceName");
            Method getRevenueMethod = impressionDataClass.getDeclaredMethod("getRevenue");

            String adUnit = (String) getAdUnitMethod.invoke(impressionData);
            if (adUnit == null) {
                logger.warn("AdUnit is null. Are you testing?");
                return null;
            }

            String adNetwork = (String) getAdNetworkMethod.invoke(impressionData);
            String placement = (String) getPlacementMethod.invoke(impressionData);
            String ab = (String) getAbMethod.invoke(impressionData);
            String segmentName = (String) getSegmentNameMethod.invoke(impressionData);
            String instanceName = (String) getInstanceNameMethod.invoke(impressionData);
            Double revenueValue = (Double) getRevenueMethod.invoke(impressionData);
            double revenue = revenueValue != null ? revenueValue : 0;

            final AdImpression impression;
            switch (adUnit) {
                case "banner": {
                    impression = new AdImpression(AdUnit.Banner, "ironsource").setNetwork(adNetwork)
                            .setPlacement(placement)
                            .setTestGroup(ab)
                            .setSegmentName(segmentName)
                            .setInstanceName(instanceName);
                    break;
                }
                case "interstitial": {
                    impression = new AdImpression(AdUnit.Interstitial, "ironsource")
                            .setNetwork(adNetwork)
                            .setPlacement(placement)
                            .setTestGroup(ab)
                            .setSegmentName(segmentName)
                            .setInstanceName(instanceName);
                    break;
                }
                case "rewarded_video": {
                    impression = new AdImpression(AdUnit.Rewarded, "ironsource").setNetwork(adNetwork)
                            .setPlacement(placement)
                            .setTestGroup(ab)
                            .setSegmentName(segmentName)
                            .setInstanceName(instanceName);
                    break;
                }
                default: {
                    logger.error("Ironsource event contained invalid ad unit", new SimpleLoggerFieldsBuilder().with("adUnit", adUnit));
                    return null;
                }
            }
            if (!sdk.forwardAdImpression(impression.setRevenue(new Money(revenue, "USD")))) {
                logger.error("Ironsource event was invalid");
            }
        } catch (Throwable e) {
            logger.error("Failed to publish impression event", e);
        }
        return null;
    }

    /**
     * Registers a tracker for AppLovin's fullscreen activity and logs the SDK version. Because it
     * shares appLovinStarted with integrateAppLovinMax, calling both performs only the first.
     */
    void integrateAppLovin() {
        if (appLovinStarted.getAndSet(true)) {
            return;
        }
        try {
            com.applovin.impl.h2_2 ref = AppLovinFullscreenActivity.parentInterstitialWrapper;
            sdk.addActivityTracker(new AdActivityTracker(sdk.context, AppLovinFullscreenActivity.class, "appLovin", sdk));
            try {
                String version = getAppLovinVersion();
                logger.info("Completed integration with AppLovin", new SimpleLoggerFieldsBuilder().with("version", version != null ? version : "null"));
            } catch (Throwable thrown) {
                logger.error("Completed AppLovin integration, but failed to determine version", thrown);
            }
        } catch (Throwable e) {
            logger.error("Failed to setup AppLovin integration", e);
        }
    }

    /**
     * Sets the AppLovin user id when one is given, subscribes a proxy subscriber to the
     * communicator's max_revenue_events topic, and stores a teardown that unsubscribes it. The
     * teardown is stored last, so it exists only when every earlier step succeeded.
     */
    void integrateAppLovinMax(Context context, String userId) {
        if (appLovinStarted.getAndSet(true)) {
            return;
        }

        try {
            if (userId != null) {
                String version = AppLovinSdk.VERSION;
                // hasMethod checks for a public setUserIdentifier on AppLovinSdk. When it exists
                // the id is set there; otherwise it is set on the SDK's settings object.
                boolean legacy = hasMethod(AppLovinSdk.class, "setUserIdentifier", String.class);
                Object sdkRef = AppLovinSdk.class.getDeclaredMethod("getInstance", Context.class).invoke(null, context.getApplicationContext());
                if (legacy) {
                    AppLovinSdk.class.getMethod("setUserIdentifier", String.class).invoke(sdkRef, userId);
                } else {
                    Object settings = AppLovinSdk.class.getDeclaredMethod("getSettings").invoke(sdkRef);
                    AppLovinSdkSettings.class.getMethod("setUserIdentifier", String.class).invoke(settings, userId);
                }
            }

            int communicatorProbe = AppLovinCommunicator.g;
            int messageProbe = AppLovinCommunicatorMessage.z;

            Object communicatorRef = AppLovinCommunicator.class.getDeclaredMethod("getInstance", Context.class).invoke(null, context.getApplicationContext());
            Method subscribeMethod = AppLovinCommunicator.class.getMethod("subscribe", AppLovinCommunicatorSubscriber.class, String.class);
            Method unsubscribeMethod = AppLovinCommunicator.class.getMethod("unsubscribe", AppLovinCommunicatorSubscriber.class, String.class);

            // The subscriber has two bound methods: onMessageReceived feeds onAppLovinMaxMessage,
            // and getCommunicatorId answers "belriza". With no target, other calls go to the
            // base handlers or to the error branch.
            Map<Method, ProxyCallback> subscriberCallbacks = new HashMap<>();
            final Method onMessageReceivedMethod = AppLovinCommunicatorSubscriber.class.getMethod("onMessageReceived", AppLovinCommunicatorMessage.class);
            ProxyCallback proxyCallback = args -> onAppLovinMaxMessage(args);
            subscriberCallbacks.put(onMessageReceivedMethod, proxyCallback);
            Method getCommunicatorId = AppLovinCommunicatorSubscriber.class.getMethod("getCommunicatorId");
            subscriberCallbacks.put(getCommunicatorId, args -> communicatorIdHandler(args));

            Object subscriber = newProxy(AppLovinCommunicatorSubscriber.class, null, subscriberCallbacks);
            // The subscribe here and removeAppLovinSubscriber must use the same subscriber and
            // topic for the later unsubscribe to match.
            subscribeMethod.invoke(communicatorRef, subscriber, "max_revenue_events");

            try {
                String version = getAppLovinVersion();
                logger.info("Completed integration with AppLovin MAX", new SimpleLoggerFieldsBuilder().with("version", version != null ? version : "null"));
            } catch (Throwable e) {
                logger.error("Completed AppLovin MAX integration, but failed to determine version", e);
            }

            teardownAction = () -> removeAppLovinSubscriber(unsubscribeMethod, communicatorRef, subscriber);
        } catch (Throwable e) {
            logger.error("Failed to setup AppLovin MAX integration", e);
        }
    }

    private static Object communicatorIdHandler(Object[] args) {
        return "belriza";
    }

    /**
     * Handler for messages on max_revenue_events; the message's getMessageData bundle carries the
     * revenue fields. Revenue comes from getDouble, which gives 0.0 for a missing key, so a
     * missing revenue is forwarded as 0 USD while a negative one drops the event. Ad formats map
     * to AdUnit values; MREC has no AdUnit and is sent under the string ad unit "mrec".
     */
    private Object onAppLovinMaxMessage(Object[] args) {
        try {
            Object msg = args[0];
            Class<?> msgCls = msg.getClass();
            Method getMessageDataMethod = msgCls.getMethod("getMessageData");
            Bundle bundle = (Bundle) getMessageDataMethod.invoke(msg);
            if (bundle == null) {
                logger.warn("AppLovin MAX event was null");
                return null;
            }

            double revenueValue = bundle.getDouble("revenue");
            if (revenueValue < 0) {
                logger.warn("AppLovin MAX event was invalid (negative revenue)");
                return null;
            }
            Money revenue = new Money(revenueValue, "USD");

            String adNetwork = bundle.getString("network_name");
            final String bundleKey = "network_placement";
            boolean hasNetworkPlacement = bundle.containsKey(bundleKey);
            // network_placement wins whenever the key exists, even if its value is null; otherwise
            // third_party_ad_placement_id supplies the starting value.
            String placement = bundle.getString(hasNetworkPlacement ? bundleKey : "third_party_ad_placement_id");
            String adFormat = bundle.getString("ad_format");
            String segmentName = bundle.getString("user_segment");
            String instanceName = bundle.getString("max_ad_unit_id");

            LoggerFieldsBuilder fields = new SimpleLoggerFieldsBuilder();
            // Every key is logged. When network_placement is absent, any other String value whose
            // key contains "placement" replaces the placement, and the last such key in the
            // bundle's iteration order wins. For example, {third_party_ad_placement_id: "a",
            // custom_placement: "b"} yields placement "b".
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value == null) {
                    fields = fields.with("bundle_field_" + key, "<null>");
                    continue;
                }
                fields = fields.with("bundle_field_" + key, value.toString());
                if (hasNetworkPlacement) {
                    continue;
                }
                if (!key.equals("third_party_ad_placement_id") && key.contains("placement") && value instanceof String) {
                    placement = (String) value;
                }
            }
            logger.debug("Got AppLovin message bundle", fields);

            final AdUnit adUnit;
            // A null format is switched on as the empty string, which no case matches, so it
            // reaches default and is logged as "<null>".
            switch (adFormat != null ? adFormat : "") {
                case "BANNER": {
                    adUnit = AdUnit.Banner;
                    break;
                }
                case "MREC": {
                    adUnit = null;
                    adFormat = "mrec";
                    break;
                }
                case "INTER": {
                    adUnit = AdUnit.Interstitial;
                    break;
                }
                case "REWARDED": {
                    adUnit = AdUnit.Rewarded;
                    break;
                }
                case "REWARDED_INTER": {
                    adUnit = AdUnit.RewardedInterstitial;
                    break;
                }
                case "APP_OPEN": {
                    adUnit = AdUnit.AppOpen;
                    break;
                }
                case "NATIVE": {
                    adUnit = AdUnit.Native;
                    break;
                }
                default: {
                    logger.error("AppLovin MAX event contained invalid ad format", new SimpleLoggerFieldsBuilder().with("adFormat", adFormat != null ? adFormat : "<null>"));
                    return null;
                }
            }

            final AdImpression impression;
            if (adUnit == null) {
                impression = new AdImpression(adFormat, "appLovin")
                        .setNetwork(adNetwork)
                        .setPlacement(placement)
                        .setSegmentName(segmentName)
                        .setInstanceName(instanceName)
                        .setRevenue(revenue);
            } else {
                impression = new AdImpression(adUnit, "appLovin")
                        .setNetwork(adNetwork)
                        .setPlacement(placement)
                        .setSegmentName(segmentName)
                        .setInstanceName(instanceName)
                        .setRevenue(revenue);
            }
            if (!sdk.forwardAdImpression(impression)) {
                logger.error("AppLovin MAX event was invalid");
            }
        } catch (Throwable e) {
            logger.error("Failed to publish revenue message event", e);
        }
        return null;
    }

    /**
     * Reads the version through getVersion, with accessibility raised only for the call and
     * restored afterwards. Any reflection failure propagates to the caller, which logs it.
     */
    private String getAppLovinVersion() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String version = AppLovinSdk.VERSION;
        Method method = AppLovinSdk.class.getDeclaredMethod("getVersion");
        boolean accessible = method.isAccessible();
        method.setAccessible(true);
        String actualVersion = (String) method.invoke(null);
        method.setAccessible(accessible);
        return actualVersion;
    }

    /**
     * Uses getMethod, so only public methods count, including inherited ones.
     */
    private boolean hasMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            cls.getMethod(name, parameterTypes);
            return true;
        } catch (NoSuchMethodException nsme) {
            return false;
        }
    }

    /**
     * Failures while unsubscribing are logged, so close does not throw because of them.
     */
    private void removeAppLovinSubscriber(Method unsubscribeMethod, Object communicatorRef, Object subscriber) {
        try {
            unsubscribeMethod.invoke(communicatorRef, subscriber, "max_revenue_events");
        } catch (Throwable e) {
            logger.error("Failed to tear down AppLovin MAX integration", e);
        }
    }

    /**
     * Static, so it works without a manager: it sets the static LOG flag of Unity's
     * ReflectionHelper to true. Unlike the integrations, a missing class or field is rethrown to
     * the caller as a RuntimeException.
     */
    public static void enableUnityJavaProxyDebugging() {
        try {
            final Class<?> reflectionHelperClass = Class.forName("com.unity3d.player.ReflectionHelper");
            final Field logField = reflectionHelperClass.getDeclaredField("LOG");
            logField.setAccessible(true);
            logField.set(null, true);

            new DefaultLogger().info("UnityJavaProxy debugging was successfully enabled");
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException("Could not set ReflectionHelper.LOG to true", e);
        }
    }

    @Override
    public void close() {
        // The field is cleared after the teardown runs, so a second close does nothing.
        Runnable teardown = teardownAction;
        if (teardown != null) {
            teardown.run();
        }
        teardownAction = null;
    }
}
