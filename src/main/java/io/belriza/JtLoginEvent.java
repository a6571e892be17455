/*
 * Builds a jt_login event that carries the action and the nullable login or registration method as
 * dimensions.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Event for all authentication and account registration events.
 */
public class JtLoginEvent extends AppEvent {
  public JtLoginEvent(
      @NonNull String action,
      @Nullable String method) {
    super("jt_login");

    addDimension(Dimension.JT_ACTION, action);
    addDimension(Dimension.JT_METHOD, method);
  }
}
