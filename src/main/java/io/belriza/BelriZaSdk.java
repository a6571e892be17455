package io.belriza;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.belriza.model.AppVersion;

/**
 * This is the interface which provides all actual 'business' functions of the SDK.
 */
public interface BelriZaSdk {
  /**
   * Checks if the SDK is running.
   *
   * @return True if the SDK is running, False otherwise.
   */
  boolean isRunning();

  /**
   * Starts the SDK.
   */
  void start();

  /**
   * Stops the SDK.
   */
  void stop();

  /**
   * Shuts down the SDK.
   */
  void shutdown();

  /**
   * Sets, if purchases made from in the application should be tracked automatically by the SDK.
   *
   * @param automaticInAppPurchaseTracking whether in-app purchases will be tracked.
   */
  void setAutomaticInAppPurchaseTracking(boolean automaticInAppPurchaseTracking);

  /**
   * Gets the version of the SDK.
   *
   * @return the version of the SDK.
   */
  @NonNull
  Version getSdkVersion();

  /**
   * Asynchronously anonymizes the app instance.
   *
   * @return Asynchronous result, will contain the boolean value of whether the instance was
   *     anonymized successfully.
   */
  AsyncFuture<Boolean> anonymize();

  /**
   * Asynchronously gets the identifier of the install instance.
   *
   * @return Asynchronous result, will contain the identifier of the currently active install
   *     instance.
   */
  @NonNull
  AsyncFuture<String> getInstallInstanceId();

  /**
   * Asynchronously gets the advertiser id information.
   *
   * @return Asynchronous result, will contain a {@link AdvertiserIdInfo} instance holding ad id
   *     information.
   */
  @NonNull
  AsyncFuture<AdvertiserIdInfo> getAdvertiserIdInfo();

  /**
   * Asynchronously sends an event.
   *
   * @param event The event to publish.
   * @return Asynchronous result of publishing the event.
   */
  @NonNull
  AsyncFuture<Void> publishEvent(@NonNull AppEvent event);

  /**
   * Registers an attribution listener.
   *
   * @param attributionListener the listener to notify about attribution changes
   * @return The subscription
   */
  @NonNull
  Subscription registerAttributionListener(@NonNull AttributionListener attributionListener);

  /**
   * Gets the attribution of the installation.
   *
   * @return The attribution.
   */
  @NonNull
  AsyncFuture<Attribution> getAttribution();

  /**
   * Gets the app version at install time.
   *
   * @return The app version at install time
   */
  @NonNull
  AsyncFuture<AppVersion> getAppVersionAtInstall();

  /**
   * Gets the retargeting parameters.
   *
   * @return the retargeting parameters
   */
  @NonNull
  AsyncFuture<RetargetingParameters> getRetargetingParameters();

  /**
   * Gets the test group id assigned to application instance.
   *
   * @return The test group ID.
   */
  @NonNull
  AsyncFuture<Integer> getTestGroupId();

  /**
   * Registers a listener that receives deep link events.
   *
   * @param listener the listener to notify about received deep link
   * @return the subscription
   */
  @NonNull
  Subscription registerDeepLinkListener(@NonNull DeepLinkListener listener);

  /**
   * Passes a new intent received by the app to the SDK.
   *
   * @param intent the intent to process
   */
  void onNewIntent(@Nullable Intent intent);

  /**
   * Registers a listener for preliminary retargeting parameters.
   */
  @NonNull
  Subscription registerPreliminaryRetargetingParametersListener(
      @NonNull PreliminaryRetargetingParametersListener listener);

  /**
   * Gets the preliminary retargeting parameters, if any.
   */
  @Nullable
  PreliminaryRetargetingParameters getPreliminaryRetargetingParameters();

  /**
   * Registers a listener for retargeting parameters.
   */
  @NonNull
  Subscription registerRetargetingParametersListener(
      @NonNull RetargetingParametersListener listener);

  /**
   * Forwards an ad impression to the SDK.
   */
  boolean forwardAdImpression(@NonNull AdImpression impression);

  /**
   * Creates an affiliate link.
   *
   * @param chainId the chain id
   * @return promise containing an affiliate link
   */
  @Deprecated
  @NonNull
  AsyncFuture<String> createAffiliateLink(@Nullable String chainId);

  /**
   * Sets the user's uid to associate events to them.
   *
   * @param internalUserId the user's uid to be set
   * @return the asynchronous result
   */
  @NonNull
  AsyncFuture<Boolean> setUserId(@NonNull String internalUserId);

  /**
   * Asynchronously gets the belriza internal user id.
   *
   * @return Asynchronous result, will contain the user id.
   */
  @Deprecated
  @NonNull
  AsyncFuture<String> getBelrizaUserId();

  /**
   * Installs a handler for uncaught exceptions.
   */
  void installUncaughtExceptionHandler();

  /**
   * Integrates the Firebase SDK.
   *
   * @return future
   */
  @NonNull
  AsyncFuture<Void> integrateWithFirebase();

  /**
   * Sets the Firebase app instance id.
   *
   * @param firebaseInstanceId Firebase Instance Id
   * @return AsyncFuture with the result of setting the id.
   */
  @NonNull
  AsyncFuture<Boolean> setFirebaseAppInstanceId(@NonNull String firebaseInstanceId);

  /**
   * Integrates the AppLovin SDK.
   *
   * @param integrationType what kind of integration is used
   * @param applovinMaxAdRevenueDataJsonStr AppLovin data string
   */
  void integrateWithAppLovin(@NonNull AppLovinIntegrationType integrationType,
                             @NonNull String applovinMaxAdRevenueDataJsonStr);

  /**
   * Integrates the AppLovin SDK.
   *
   * @param integrationType what kind of integration is used
   * @param idSource the source of the user id
   * @return the async future of the integration
   */
  AsyncFuture<Void> integrateWithAppLovin(@NonNull AppLovinIntegrationType integrationType,
                                          @NonNull UserIdSource idSource);

  /**
   * Integrates the IronSource SDK.
   *
   * @param appUserId User ID used by client application.
   */
  void integrateWithIronSource(@NonNull String appUserId);

  /**
   * Integrates the IronSource SDK.
   *
   * @param idSource User ID source
   * @return The async future of the integration
   */
  AsyncFuture<Void> integrateWithIronSource(@NonNull UserIdSource idSource);

  /**
   * Integrates the Chartboost SDK.
   */
  void integrateWithChartboost();

  /**
   * Integrates the AdColony SDK.
   */
  void integrateWithAdColony();

  /**
   * Integrates the Unity Ads SDK.
   */
  void integrateWithUnityAds();
}
