/*
 * Builds jt_resource events from an action and nullable item type, name and id dimensions. A
 * second constructor adds a count value.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Event for all resource transfers within the app.
 */
public class JtResourceEvent extends AppEvent {
  public JtResourceEvent(
      @NonNull String action,
      @Nullable String itemType,
      @Nullable String itemName,
      @Nullable String itemId) {
    super("jt_resource");
    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_ITEM_TYPE, itemType);
    addDimension(Dimension.JT_ITEM_NAME, itemName);
    addDimension(Dimension.JT_ITEM_ID, itemId);
  }

  public JtResourceEvent(
      @NonNull String action,
      @Nullable String itemType,
      @Nullable String itemName,
      @Nullable String itemId,
      double count) {
    super("jt_resource");
    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_ITEM_TYPE, itemType);
    addDimension(Dimension.JT_ITEM_NAME, itemName);
    addDimension(Dimension.JT_ITEM_ID, itemId);
    // The unit is always Unit.COUNT, so count is a quantity such as 5.0 for five items rather than
    // a time value.
    setValue(count, Unit.COUNT);
  }
}
