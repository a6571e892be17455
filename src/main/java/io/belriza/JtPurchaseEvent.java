/*
 * Builds jt_purchase events from an action, a product id, a nullable token and a product type. A
 * second constructor also records a count.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Event for all completed purchases and in app subscriptions.
 */
public class JtPurchaseEvent extends AppEvent {
  public JtPurchaseEvent(
      @NonNull String action,
      @NonNull String productId,
      @Nullable String token,
      @NonNull String productType) {
    super("jt_purchase");

    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_PRODUCT_ID, productId);
    addDimension(Dimension.JT_TOKEN, token);
    addDimension(Dimension.JT_PRODUCT_TYPE, productType);
  }

  public JtPurchaseEvent(
      @NonNull String action,
      @NonNull String productId,
      @Nullable String token,
      @NonNull String productType,
      double count) {
    super("jt_purchase");

    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_PRODUCT_ID, productId);
    addDimension(Dimension.JT_TOKEN, token);
    addDimension(Dimension.JT_PRODUCT_TYPE, productType);
    // Unlike the ad and progression events, the unit here is fixed to Unit.COUNT, so count is a
    // plain number of items rather than a duration.
    setValue(count, Unit.COUNT);
  }
}
