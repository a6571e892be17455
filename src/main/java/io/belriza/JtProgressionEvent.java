/*
 * Builds jt_progression events from an action and up to three nullable progression dimensions, p1,
 * p2 and p3. A second constructor adds a time-based value.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Event for all types of events regarding player progression.
 */
public class JtProgressionEvent extends AppEvent {
  public JtProgressionEvent(
      @NonNull String action,
      @Nullable String p1,
      @Nullable String p2,
      @Nullable String p3) {
    super("jt_progression");

    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_PROGRESSION_1, p1);
    addDimension(Dimension.JT_PROGRESSION_2, p2);
    addDimension(Dimension.JT_PROGRESSION_3, p3);
  }

  public JtProgressionEvent(
      @NonNull String action,
      @Nullable String p1,
      @Nullable String p2,
      @Nullable String p3,
      double value,
      TimeUnitGroup base) {
    super("jt_progression");

    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_PROGRESSION_1, p1);
    addDimension(Dimension.JT_PROGRESSION_2, p2);
    addDimension(Dimension.JT_PROGRESSION_3, p3);
    // base must be non-null because getBase() is dereferenced. The value is recorded with the unit
    // that base supplies.
    setValue(value, base.getBase());
  }
}
