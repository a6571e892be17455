/*
 * Holds one ad impression report. The ad unit name and ad SDK are fixed at construction.
 * Optional details are added afterwards through setters. Package-private getters let other code in
 * io.belriza read every field back, and any field whose setter never ran reads as null.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdImpression {

    /**
     * Either the encoded name of an AdUnit or any string the caller passes; it is not checked
     * against AdUnit.
     */
    private final String adUnitName;
    
    /**
     * These optional details start as null, and calling a setter with null clears an earlier
     * value.
     */
    private String bundleId;
    private String instanceName;
    private String network;
    private String placement;
    private String segmentName;
    private String testGroup;
    private Money revenue;
    
    private final String adSdk;

    /**
     * Stores the unit's encoded name, so AdUnit.RewardedInterstitial is stored as
     * "rewarded_interstitial".
     */
    public AdImpression(@NonNull AdUnit adUnit, @NonNull String adSdk) {
        adUnitName = adUnit.getEncodedName();
        this.adSdk = adSdk;
    }

    /**
     * Stores the name exactly as given, so a caller can use a name that no AdUnit constant has.
     */
    public AdImpression(@NonNull String adUnitName, @NonNull String adSdk) {
        this.adUnitName = adUnitName;
        this.adSdk = adSdk;
    }

    String getBundleId() {
        return bundleId;
    }

    String getInstanceName() {
        return instanceName;
    }

    String getNetwork() {
        return network;
    }

    String getPlacement() {
        return placement;
    }

    /**
     * Returns the stored Money reference itself, which may be null when setRevenue was never
     * called.
     */
    Money getRevenue() {
        return revenue;
    }

    String getAdSdk() {
        return adSdk;
    }

    String getSegmentName() {
        return segmentName;
    }

    String getTestGroup() {
        return testGroup;
    }

    String getAdUnitName() {
        return adUnitName;
    }

    /**
     * You can pass the application package name, to collect your app revenue in multiple of your apps
     */
    public AdImpression setBundleId(@Nullable String bundleId) {
        this.bundleId = bundleId;
        // Each setter returns this so calls chain, e.g. new AdImpression(AdUnit.Banner,
        // sdk).setNetwork(n).setPlacement(p) builds one object with both fields set.
        return this;
    }

    /**
     * The instance (iOS) or AD unit (Android) name has to be consistent for all your user over the time:
     * <p>
     * Low ECPM instances can be consolidated into a single instance name: direct_banners and direct_interstitials
     */
    public AdImpression setInstanceName(@Nullable String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    /**
     * The network used to serve the impression (Celtra, adWhirl, admob, …)
     */
    public AdImpression setNetwork(@Nullable String network) {
        this.network = network;
        return this;
    }

    /**
     * The placement in which the ad is served (level1, game_over_adbox, …)
     */
    public AdImpression setPlacement(@Nullable String placement) {
        this.placement = placement;
        return this;
    }

    /**
     * Impression level revenue from the ad impression
     */
    public AdImpression setRevenue(@Nullable Money revenue) {
        // Passing null leaves the impression with no revenue amount.
        this.revenue = revenue;
        return this;
    }

    /**
     * A way to segment impressions, such as the indicator of a group in your analytics tool or a tag
     * of UA team-member, channel etc is needed:
     *
     * it’s to link ads being generated to a specific user segment like a paying user, a specific campaign or a game stage,
     * and to calculate an ARPU metric for this segment.
     */
    public AdImpression setSegmentName(@Nullable String segmentName) {
        this.segmentName = segmentName;
        return this;
    }

    /**
     * A great way to test experiments and compare results between network and instance vendors,
     * to understand which of the experiment is more profitable,
     * or which option yields better campaign performance needs to be added:
     * mycampaign_celtra, mycampaign_adwhirl, mycampaign_celtra, mycampaign_adwhirl
     */
    public AdImpression setTestGroup(@Nullable String testGroup) {
        this.testGroup = testGroup;
        return this;
    }
}
