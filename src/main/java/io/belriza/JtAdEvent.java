/*
 * Builds ad events named jt_ad by attaching an action and up to eight ad attributes as dimensions
 * through AppEvent's addDimension. A second constructor also sets a numeric value whose unit comes
 * from a TimeUnitGroup.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Event for all ad events.
 */
public class JtAdEvent extends AppEvent {
  /**
   * Variant without a value. Each nullable argument is handed to addDimension unchanged, so how a
   * null dimension is stored is decided by AppEvent, not here.
   */
  public JtAdEvent(
      @NonNull String action,
      @Nullable String adBundleId,
      @Nullable String adInstanceName,
      @Nullable String adNetwork,
      @Nullable String adPlacement,
      @Nullable String adSdk,
      @Nullable String adSegment,
      @Nullable String adUnit,
      @Nullable String adTestGroup) {
    super("jt_ad");

    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_AD_BUNDLE_ID, adBundleId);
    addDimension(Dimension.JT_AD_INSTANCE_NAME, adInstanceName);
    addDimension(Dimension.JT_AD_NETWORK, adNetwork);
    addDimension(Dimension.JT_AD_PLACEMENT, adPlacement);
    addDimension(Dimension.JT_AD_SDK, adSdk);
    addDimension(Dimension.JT_AD_SEGMENT, adSegment);
    addDimension(Dimension.JT_AD_UNIT, adUnit);
    addDimension(Dimension.JT_AD_TEST_GROUP, adTestGroup);
  }

  public JtAdEvent(
      @NonNull String action,
      @Nullable String adBundleId,
      @Nullable String adInstanceName,
      @Nullable String adNetwork,
      @Nullable String adPlacement,
      @Nullable String adSdk,
      @Nullable String adSegment,
      @Nullable String adUnit,
      @Nullable String adTestGroup,
      double value,
      TimeUnitGroup base) {
    super("jt_ad");

    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_AD_BUNDLE_ID, adBundleId);
    addDimension(Dimension.JT_AD_INSTANCE_NAME, adInstanceName);
    addDimension(Dimension.JT_AD_NETWORK, adNetwork);
    addDimension(Dimension.JT_AD_PLACEMENT, adPlacement);
    addDimension(Dimension.JT_AD_SDK, adSdk);
    addDimension(Dimension.JT_AD_SEGMENT, adSegment);
    addDimension(Dimension.JT_AD_UNIT, adUnit);
    addDimension(Dimension.JT_AD_TEST_GROUP, adTestGroup);
    // base must be non-null, since getBase() is called on it. The unit attached to value is
    // whatever base.getBase() returns, so callers choose the time unit through base rather than by
    // scaling value.
    setValue(value, base.getBase());
  }
}
