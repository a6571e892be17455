/*
 * Shared base of the SDK implementation: the logger and application context that other classes
 * of the package read directly, the app-start hook, activity tracker registration and the
 * forwarding of ad impressions as jt_ad events.
 */
package io.belriza;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

abstract class BaseBelriZaSdk implements BelriZaSdk {
    static final String IMPRESSION_ACTION = "impression";

    Logger logger;
    Context context;

    BaseBelriZaSdk(@NonNull Context context, @NonNull Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Publishes the one-shot app start; called at most once per process by BelriZa.reportAppStart.
     */
    abstract void onAppStart(BelriZa.AppStartInfo appStartInfo);

    /**
     * Registers the tracker's lifecycle callbacks on the Application, until shutdown.
     */
    abstract boolean addActivityTracker(@NonNull Application.ActivityLifecycleCallbacks tracker);

    @Override
    public boolean forwardAdImpression(@NonNull AdImpression impression) {
        return forwardAdImpressionWithAttributes(impression, Collections.emptyMap());
    }

    /**
     * Publishes the impression as a jt_ad event whose dimensions are the impression's fields plus
     * the given attributes, with its revenue. Returns false, publishing nothing, when the revenue
     * is invalid.
     */
    boolean forwardAdImpressionWithAttributes(@NonNull AdImpression impression, @NonNull Map<String, String> attributes) {
        Money revenue = impression.getRevenue();
        if (revenue != null) {
            try {
                revenue.validate();
            } catch (InvalidFieldException e) {
                logger.warn("Rejected ad impression with invalid revenue: " + e.getMessage());
                return false;
            }
        }
        JtAdEvent event = new JtAdEvent(
            IMPRESSION_ACTION,
            impression.getBundleId(),
            impression.getInstanceName(),
            impression.getNetwork(),
            impression.getPlacement(),
            impression.getAdSdk(),
            impression.getSegmentName(),
            impression.getAdUnitName(),
            impression.getTestGroup());
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            event.addDimension(attribute.getKey(), attribute.getValue());
        }
        event.setMoney(revenue);
        publishEvent(event);
        return true;
    }
}
