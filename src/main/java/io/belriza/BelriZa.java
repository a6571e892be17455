/*
 * Holds process-wide static state for the SDK: an app start timestamp, a one-shot flag guarding
 * the app start report, and an activity tracker registered on the Application. reportAppStart
 * combines the current SDK instance with that start state and hands it to onAppStart at most once.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class BelriZa {
  /**
   * Flipped to true by the first successful takeAppStartInfo, so later calls get null.
   */
  private static final AtomicBoolean startInfoTaken = new AtomicBoolean(false);
  private static final AtomicLong appStartTime = new AtomicLong();

  private static ActivityTracker activityTracker;

  @Nullable
  private static AppStartInfo takeAppStartInfo() {
    long startTime = appStartTime.get();
    if (startTime == 0) {
      return null; // we haven't received notifyAppStart yet
    } else if (startInfoTaken.getAndSet(true)) {
      return null; // app start info has already been taken
    } else {
      return new AppStartInfo(startTime);
    }
  }

  @Nullable
  static Activity getCurrentActivity() {
    // The static field is read once into a local, so the null check and the getActivity call use
    // the same reference.
    ActivityTracker activityTracker = BelriZa.activityTracker;
    if (activityTracker == null) {
      return null;
    } else {
      return activityTracker.getActivity();
    }
  }

  static void reportAppStart() {
    BaseBelriZaSdk belriZaSdk = SdkProvider.getInstance();
    if (belriZaSdk == null) {
      return;
    }
    // The SDK check comes first, so the one-shot start info is not consumed while no instance
    // exists to receive it.
    AppStartInfo appStartInfo = takeAppStartInfo();
    if (appStartInfo == null) {
      return;
    }
    belriZaSdk.onAppStart(appStartInfo);
  }

  static class AppStartInfo {
    private final Date startDate;
    private final double durationMillis;

    private AppStartInfo(long startTime) {
      this(startTime, System.currentTimeMillis());
    }

    Date getStartDate() {
      return startDate;
    }

    double getDurationMillis() {
      return durationMillis;
    }

    private AppStartInfo(long startTime, long endTime) {
      this.startDate = new Date(startTime);
      // The duration is the gap between the start and the moment of construction. For example, a
      // start at 1000 and a construction at 1450 gives 450.0 ms.
      this.durationMillis = (endTime - startTime);
    }
  }

  @Nullable
  public static BelriZaSdk getInstance() {
    return SdkProvider.getInstance();
  }

  /**
   * Records the app start time unless one is already recorded.
   */
  public static void notifyAppStart() {
    appStartTime.compareAndSet(0, System.currentTimeMillis());
  }

  static void initialize(Context context, Logger log) {
    notifyAppStart();
    // Only an Application context registers callbacks here. For other contexts the tracker stays
    // null until ensureActivityCallbacks is called.
    if (context instanceof Application) {
      registerActivityCallbacks(context, log);
    }
  }

  private static void registerActivityCallbacks(Context context, Logger log) {
    // The field is set before registering, so if registration throws, it is still non-null and
    // ensureActivityCallbacks will not register again.
    activityTracker = new ActivityTracker();
    try {
      // A context that is not an Application makes this cast throw ClassCastException, which the
      // catch below logs instead of propagating.
      Application app = (Application) context;
      app.registerActivityLifecycleCallbacks(activityTracker);
    } catch (Throwable t) {
      log.error("Failed to register activity lifecycle listener", t);
    }
  }

  static void ensureActivityCallbacks(Context context, BelriZaSdkImpl impl) {
    // Registration happens only while no tracker exists, so repeated calls do not add duplicate
    // lifecycle callbacks.
    if (BelriZa.activityTracker == null) {
      registerActivityCallbacks(context, impl.logger);
    }
  }
}
